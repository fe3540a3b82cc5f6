// Stand-in for the host platform's metadata action; the code only uses its class to load resources
// from the class path.
package kd.bos.web.actions;

public class MetadataAction {
}
