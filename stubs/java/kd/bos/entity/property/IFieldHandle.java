// Stand-in for the host platform's field property contract: whether the field is a system field.
package kd.bos.entity.property;

public interface IFieldHandle {

    /** The host's own system fields are not made here: every field is a designed one. */
    default boolean isSysField() {
        return false;
    }
}
