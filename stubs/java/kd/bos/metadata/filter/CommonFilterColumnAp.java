// Stand-in for the host platform's common filter column of a list: the field it filters and its default.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class CommonFilterColumnAp extends ControlAp<Object> {
    private String fieldName;
    private String defValue;
    private boolean mustInput;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getDefValue() { return defValue; }
    public void setDefValue(String defValue) { this.defValue = defValue; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
