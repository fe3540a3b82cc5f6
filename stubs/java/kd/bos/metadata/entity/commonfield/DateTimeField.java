// Stand-in for the host platform's date-time field: default value and the designer's date range.
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldDefValue;

public class DateTimeField extends Field<Object> {
    private String defValue;
    private Date designMinDate;
    private Date designMaxDate;

    public String getDefValue() { return defValue; }
    public void setDefValue(String defValue) { this.defValue = defValue; }
    public Date getDesignMinDate() { return designMinDate; }
    public void setDesignMinDate(Date designMinDate) { this.designMinDate = designMinDate; }
    public Date getDesignMaxDate() { return designMaxDate; }
    public void setDesignMaxDate(Date designMaxDate) { this.designMaxDate = designMaxDate; }

    /** The default value as the designer set it, or null when there is none. */
    public FieldDefValue buildDesignDefValue() {
        return StringUtils.isBlank(defValue) ? null : new FieldDefValue(defValue);
    }

    @Override
    public int getFieldDBType() { return Types.TIMESTAMP; }

    @Override
    public DynamicProperty createDynamicProperty() { return new DateTimeProp(); }
}
