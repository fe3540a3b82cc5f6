// Stand-in for the host platform's collection property (entry rows): its value is a
// DynamicObjectCollection of the item type, kept in the item type's table keyed by the parent id.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        setItemType(itemType);
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** A new, empty row list of this property for the parent record. */
    public DynamicObjectCollection createCollection(DynamicObject parent) {
        return new DynamicObjectCollection(itemType, parent);
    }
}
