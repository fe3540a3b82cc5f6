// Stand-in for the host platform's record copier: a deep copy of a DynamicObject (entry rows too),
// optionally of stored properties only and without primary keys.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            if (onlyDbProperty && p.isDbIgnore()) {
                continue;
            }
            if (clearPrimaryKeyValue && p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey()) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(p);
                for (DynamicObject row : (DynamicObjectCollection) source.get(p)) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (p instanceof DynamicComplexProperty) {
                copy.set(p.getName() + "_id", source.get(p.getName() + "_id"));
            } else if (source.isValueSet(p.getName())) {
                copy.set(p, source.get(p));
            }
        }
        return copy;
    }
}
