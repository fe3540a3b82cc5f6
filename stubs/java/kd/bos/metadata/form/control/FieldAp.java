// Stand-in for the host platform's field control: shows the entity field named by its field id.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
    private String fieldId;
    private Field<?> field;

    public String getFieldId() { return fieldId; }
    public void setFieldId(String fieldId) { this.fieldId = fieldId; }
    public Field<?> getField() { return field; }
    public void setField(Field<?> field) { this.field = field; }
}

