// Stand-in for the host platform's decimal field: precision, scale, default value and value range.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DecimalProp;

public class DecimalField extends Field<Object> {
    private int precision = 23;
    private int scale = 10;
    private BigDecimal defValue;
    private String minDataScope;
    private String maxDataScope;
    private String minDataScopeMark = "[";
    private String maxDataScopeMark = "]";

    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public BigDecimal getDefValue() { return defValue; }
    public void setDefValue(BigDecimal defValue) { this.defValue = defValue; }
    public String getMinDataScope() { return minDataScope; }
    public void setMinDataScope(String minDataScope) { this.minDataScope = minDataScope; }
    public String getMaxDataScope() { return maxDataScope; }
    public void setMaxDataScope(String maxDataScope) { this.maxDataScope = maxDataScope; }
    public String getMinDataScopeMark() { return minDataScopeMark; }
    public void setMinDataScopeMark(String minDataScopeMark) { this.minDataScopeMark = minDataScopeMark; }
    public String getMaxDataScopeMark() { return maxDataScopeMark; }
    public void setMaxDataScopeMark(String maxDataScopeMark) { this.maxDataScopeMark = maxDataScopeMark; }

    @Override
    public int getFieldDBType() { return Types.DECIMAL; }

    @Override
    public int getFieldLen() { return precision; }

    @Override
    public Object getDBDefValue() { return "0"; }

    @Override
    public DynamicProperty createDynamicProperty() { return new DecimalProp(); }
}
