// Stand-in for the host platform's field change: the changed row with the field's new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;

public class ChangeData extends RowDataEntity {
    private final Object newValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object newValue) {
        super(rowIndex, dataEntity);
        this.newValue = newValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
