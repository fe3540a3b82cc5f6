// Stand-in for the host platform's runtime type of a form's main entity: a DynamicObjectType whose
// table is the entity's table; its entries are collection properties of EntryTypes.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the entity and of its entries (entries themselves excluded), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                collectFields(((DynamicCollectionProperty) p).getItemType(), fields);
            } else {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** The property of the entity or of one of its entries (nested ones too), or null. */
    public DynamicProperty findProperty(String name) {
        return find(this, name);
    }

    private static DynamicProperty find(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty c : type.getProperties()) {
            if (c instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) c).getItemType() != null) {
                p = find(((DynamicCollectionProperty) c).getItemType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
