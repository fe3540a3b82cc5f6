// Stand-in for the host platform's long integer field.
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LongProp;

public class BigIntField extends IntegerField {
    public BigIntField() {
        setPrecision(19);
    }

    @Override
    public int getFieldDBType() { return Types.BIGINT; }

    @Override
    public DynamicProperty createDynamicProperty() { return new LongProp(); }
}
