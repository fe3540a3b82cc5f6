// Stand-in for the host platform's reference (base data) field: the referenced entity; its column keeps
// the referenced record's id.
package kd.bos.metadata.entity.businessfield;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {
    private String baseEntityId;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }

    @Override
    public int getFieldDBType() { return Types.BIGINT; }

    @Override
    public Object getDBDefValue() { return "0"; }

    @Override
    public DynamicProperty createDynamicProperty() {
        return new BasedataProp();
    }
}
