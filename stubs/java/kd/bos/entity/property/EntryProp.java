// Stand-in for the host platform's entry property: a collection property whose item type is an
// EntryType. An entry that is not stored shows the rows its property makes when a view redraws it.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp() {
    }

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }

    /** The rows of an entry that is not stored, made anew for the record: none. */
    public DynamicObjectCollection createRows(DynamicObject parent) {
        return createCollection(parent);
    }
}
