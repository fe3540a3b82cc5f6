// Stand-in for the host platform's message box kinds.
package kd.bos.form;

public enum MessageTypes {
    Default
}
