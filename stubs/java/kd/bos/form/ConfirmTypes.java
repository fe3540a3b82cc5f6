// Stand-in for the host platform's kinds of confirmation an operation asks for.
package kd.bos.form;

public enum ConfirmTypes {
    None, Default
}
