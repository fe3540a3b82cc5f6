/*
 * Describes a date field whose display format comes from formatType, read through
 * IDateFormatSupport, with NoCodeDateTimeProp as its runtime property.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.metadata.IDateFormatSupport;

/**
 * 无代码日期字段：显示格式如 yyyy-MM-dd
 */
public class NoCodeDateTimeField extends DateTimeField implements IDateFormatSupport {

    /**
     * Date only by default; the create and modify date subclasses replace it with a pattern that
     * includes the time.
     */
    private String formatType = "yyyy-MM-dd";
    private String noCodeDefValue;

    @Override
    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public String getNoCodeDefValue() {
        return noCodeDefValue;
    }

    public void setNoCodeDefValue(String noCodeDefValue) {
        this.noCodeDefValue = noCodeDefValue;
    }

    @Override
    public DynamicProperty createDynamicProperty() {
        return new NoCodeDateTimeProp();
    }
}
