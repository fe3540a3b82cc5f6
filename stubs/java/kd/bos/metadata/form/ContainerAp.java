// Stand-in for the host platform's container control: the controls whose parent it is (filled when the
// form binds its entity).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public abstract class ContainerAp<T> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() { return items; }
}
