// Stand-in for the host platform's flat field control.
package kd.bos.metadata.form.control;

public class FlatFieldAp extends FieldAp {
}
