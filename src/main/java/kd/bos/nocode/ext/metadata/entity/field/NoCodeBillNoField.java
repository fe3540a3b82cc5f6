package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.nocode.ext.property.NoCodeTextProp;

/**
 * 无代码编号字段: the bill number field, with the parts of the number its code rule builds (prefix,
 * date and/or time, serial number length) and the preview shown in the designer.
 */
public class NoCodeBillNoField extends TextField {

    /**
     * Shown only in the designer; the code rule builds the real number.
     */
    private String billNoPreview;
    private String billNoPrefix;
    /**
     * Whether the date and the time appear in the number; both are false by default.
     */
    private boolean billNoYMD;
    private boolean billNoHMS;
    private int billNoRandomNum;

    public String getBillNoPreview() {
        return billNoPreview;
    }

    public void setBillNoPreview(String billNoPreview) {
        this.billNoPreview = billNoPreview;
    }

    public String getBillNoPrefix() {
        return billNoPrefix;
    }

    public void setBillNoPrefix(String billNoPrefix) {
        this.billNoPrefix = billNoPrefix;
    }

    public boolean isBillNoYMD() {
        return billNoYMD;
    }

    public void setBillNoYMD(boolean billNoYMD) {
        this.billNoYMD = billNoYMD;
    }

    public boolean isBillNoHMS() {
        return billNoHMS;
    }

    public void setBillNoHMS(boolean billNoHMS) {
        this.billNoHMS = billNoHMS;
    }

    public int getBillNoRandomNum() {
        return billNoRandomNum;
    }

    public void setBillNoRandomNum(int billNoRandomNum) {
        this.billNoRandomNum = billNoRandomNum;
    }

    @Override
    public DynamicProperty createDynamicProperty() {
        // The runtime property is the plain no-code text property, so the number is stored as
        // text.
        return new NoCodeTextProp();
    }
}
