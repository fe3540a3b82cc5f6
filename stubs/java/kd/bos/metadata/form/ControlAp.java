// Stand-in for the host platform's control of a form layout (designer item of the form metadata).
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public abstract class ControlAp<T> extends AbstractElement {
}
