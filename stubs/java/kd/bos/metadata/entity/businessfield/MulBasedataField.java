// Stand-in for the host platform's multi-select reference field: its selections live in a table of
// their own.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<Object> {
    private String tableName;
    private String baseEntityId;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }

    @Override
    public DynamicProperty createDynamicProperty() {
        return new MulBasedataProp();
    }
}
