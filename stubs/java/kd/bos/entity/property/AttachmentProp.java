// Stand-in for the host platform's attachment field property: a multi-select reference to attachments.
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
