// Stand-in for the host platform's integer field.
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.IntegerProp;

public class IntegerField extends DecimalField {
    public IntegerField() {
        setPrecision(10);
        setScale(0);
    }

    @Override
    public int getFieldDBType() { return Types.INTEGER; }

    @Override
    public DynamicProperty createDynamicProperty() { return new IntegerProp(); }
}
