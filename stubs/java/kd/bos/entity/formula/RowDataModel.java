// Stand-in for the host platform: the data a formula reads, the active row of a form's data model
// (an entry row reads its own fields, then those of the rows above it).
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {
    private final String entityKey;
    private final IDataModel model;
    private DynamicObject activeRow;

    public RowDataModel(String entityKey, IDataModel model) {
        this.entityKey = entityKey;
        this.model = model;
    }

    public IDataModel getModel() {
        return model;
    }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(entityKey);
    }

    /** The row the formula is computed on; rowIndex is its place in its entry (0 for the head). */
    public void setRowContext(DynamicObject activeRow, int rowIndex) {
        this.activeRow = activeRow;
    }

    public Object getValue(String key) {
        OutValue<Object> value = new OutValue<>();
        tryGetValue(key, value);
        return value.get();
    }

    public Boolean tryGetValue(String key, OutValue<Object> value) {
        Object row = activeRow;
        while (row instanceof DynamicObject) {
            if (((DynamicObject) row).containsProperty(key)) {
                value.set(((DynamicObject) row).get(key));
                return true;
            }
            row = ((DynamicObject) row).getParent();
        }
        return false;
    }
}
