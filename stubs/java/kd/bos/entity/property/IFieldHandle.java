// Stand-in for the host platform's field property contract: whether the field is a system field.
package kd.bos.entity.property;

public interface IFieldHandle {

    boolean isSysField();
}
