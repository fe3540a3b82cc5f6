/*
 * Describes a date range field whose default setting is kept as text. At run time it uses the same
 * NoCodeDateTimeProp as the single date field.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;

/**
 * 无代码日期范围字段：开始、结束两个日期
 */
public class NoCodeDateRangeField extends DateRangeField {

    private String dateRangeDefValue;

    public String getDateRangeDefValue() {
        return dateRangeDefValue;
    }

    public void setDateRangeDefValue(String dateRangeDefValue) {
        this.dateRangeDefValue = dateRangeDefValue;
    }

    @Override
    public DynamicProperty createDynamicProperty() {
        return new NoCodeDateTimeProp();
    }
}
