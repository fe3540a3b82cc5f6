/*
 * Single reference field fixed at construction to the bos_user form, showing the user's name.
 */
package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 无代码系统字段：修改人（引用用户）
 */
public class NoCodeModifierField extends NoCodeRefBillField {

    public NoCodeModifierField() {
        setBillEntityId("bos_user");
        setBillEntityIdEx("bos_user");
        setPropsDisplay("name");
    }
}
