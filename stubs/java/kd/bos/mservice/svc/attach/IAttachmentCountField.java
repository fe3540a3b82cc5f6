// Stand-in for the host platform's attachment count field: the column holding the count.
package kd.bos.mservice.svc.attach;

public interface IAttachmentCountField {
    String getFieldName();
}
