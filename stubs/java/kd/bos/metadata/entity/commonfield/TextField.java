// Stand-in for the host platform's text field: a varchar column of its maximum length.
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;

public class TextField extends Field<Object> {
    private int maxLength = 255;
    private String defValue;

    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public String getDefValue() { return defValue; }
    public void setDefValue(String defValue) { this.defValue = defValue; }

    @Override
    public int getFieldDBType() { return Types.NVARCHAR; }

    @Override
    public int getFieldLen() { return maxLength; }

    @Override
    public Object getDBDefValue() { return " "; }

    @Override
    public DynamicProperty createDynamicProperty() { return new TextProp(); }
}
