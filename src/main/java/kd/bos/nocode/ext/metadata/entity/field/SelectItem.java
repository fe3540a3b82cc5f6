/*
 * Holds one choice of a select field as a plain bean: the stored value and its shown text, both
 * kept as given with no checks.
 */
package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 选项字段的一个选项：值与显示文字
 */
public class SelectItem {

    private String value;
    private String label;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
