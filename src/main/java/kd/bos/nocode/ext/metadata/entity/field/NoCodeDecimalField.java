/*
 * Describes a number field with an optional value range and a default setting. It records through
 * IFieldTypeChangeSupport whether its column definition changed, and creates NoCodeDecimalProp at
 * run time.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;

/**
 * 无代码数字字段：数值范围两端都含
 */
public class NoCodeDecimalField extends DecimalField implements IFieldTypeChangeSupport {

    /**
     * Null when the design sets no range; both ends are text, and either may be null.
     */
    private NoCodeDataRangeField dataRange;
    private String noCodeDefValue;
    private boolean fieldTypeChanged;
    /**
     * Four 0/1 flags; for example, "1000" means only the type changed and "0100" only the
     * precision.
     */
    private String modifyFlag;

    public NoCodeDataRangeField getDataRange() {
        return dataRange;
    }

    public void setDataRange(NoCodeDataRangeField dataRange) {
        this.dataRange = dataRange;
    }

    public String getNoCodeDefValue() {
        return noCodeDefValue;
    }

    public void setNoCodeDefValue(String noCodeDefValue) {
        this.noCodeDefValue = noCodeDefValue;
    }

    public boolean isFieldTypeChanged() {
        return fieldTypeChanged;
    }

    @Override
    public void setFieldTypeChanged(boolean fieldTypeChanged) {
        this.fieldTypeChanged = fieldTypeChanged;
    }

    public String getModifyFlag() {
        return modifyFlag;
    }

    @Override
    public void setModifyFlag(String modifyFlag) {
        this.modifyFlag = modifyFlag;
    }

    @Override
    public DynamicProperty createDynamicProperty() {
        return new NoCodeDecimalProp();
    }
}
