/*
 * Single reference field fixed at construction to the bos_user form, showing the user's name.
 */
package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 无代码系统字段：创建人（引用用户）
 */
public class NoCodeCreatorField extends NoCodeRefBillField {

    public NoCodeCreatorField() {
        setBillEntityId("bos_user");
        setBillEntityIdEx("bos_user");
        setPropsDisplay("name");
    }
}
