// Stand-in for the host platform's time range field: two time columns, start and end.
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.IntegerProp;

public class TimeRangeField extends Field<Object> {
    private String startDateFieldKey;
    private String startDateFieldName;
    private String endDateFieldKey;
    private String endDateFieldName;

    public String getStartDateFieldKey() { return startDateFieldKey; }
    public void setStartDateFieldKey(String startDateFieldKey) { this.startDateFieldKey = startDateFieldKey; }
    public String getStartDateFieldName() { return startDateFieldName; }
    public void setStartDateFieldName(String startDateFieldName) { this.startDateFieldName = startDateFieldName; }
    public String getEndDateFieldKey() { return endDateFieldKey; }
    public void setEndDateFieldKey(String endDateFieldKey) { this.endDateFieldKey = endDateFieldKey; }
    public String getEndDateFieldName() { return endDateFieldName; }
    public void setEndDateFieldName(String endDateFieldName) { this.endDateFieldName = endDateFieldName; }

    @Override
    public int getFieldDBType() { return Types.INTEGER; }

    /** The property of one end (start or end), each in its own column. */
    @Override
    public DynamicProperty createDynamicProperty() { return new IntegerProp(); }
}
