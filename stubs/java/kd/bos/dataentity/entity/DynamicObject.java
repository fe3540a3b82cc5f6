// Stand-in for the host platform's dynamic record: values held by property of its DynamicObjectType
// (names in any case). A reference property also answers "<name>_id" with the referenced key, and a
// reference set by key alone is loaded when read. Entry rows are DynamicObjectCollections.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk.getName());
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || refOfId(name) != null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            DynamicComplexProperty ref = refOfId(name);
            if (ref == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
            }
            Object v = values.get(key(ref));
            return v instanceof DataEntityBase ? ((DataEntityBase) v).getPkValue() : v;
        }
        return get(p);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty p) {
        String k = key(p);
        Object v = values.get(k);
        if (p instanceof DynamicCollectionProperty) {
            if (v == null) {
                v = ((DynamicCollectionProperty) p).createCollection(this);
                values.put(k, v);
            }
            return v;
        }
        if (p instanceof DynamicComplexProperty) {
            if (v != null && !(v instanceof DynamicObject)) {
                DynamicObjectType ref = ((DynamicComplexProperty) p).getComplexType();
                v = ref == null ? null : ORM.create().loadSingle(v, ref);
                if (v != null) {
                    values.put(k, v);
                }
            }
            return v;
        }
        if (v == null && !values.containsKey(k) && p instanceof DynamicProperty) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        return v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            DynamicComplexProperty ref = refOfId(name);
            if (ref == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
            }
            p = ref;
        }
        set(p, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        } else if (value instanceof DynamicObject && p instanceof DynamicCollectionProperty) {
            throw new IllegalArgumentException("property " + p.getName() + " holds a collection");
        }
        values.put(key(p), value);
    }

    /** True when a value (even null) was set for the property or loaded for it. */
    public boolean isValueSet(String name) {
        DynamicProperty p = type.getProperty(name);
        return p != null && values.containsKey(key(p));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString || v instanceof OrmLocaleValue) {
            return v.toString();
        }
        return Values.toStr(v);
    }

    public long getLong(String name) {
        Long l = Values.toLong(get(name));
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        Long l = Values.toLong(get(name));
        return l == null ? 0 : l.intValue();
    }

    public boolean getBoolean(String name) {
        Boolean b = Values.toBool(get(name));
        return b != null && b;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return Values.toLocale(get(name));
    }

    private static String key(IDataEntityProperty p) {
        return p.getName().toLowerCase();
    }

    /** For "x_id": the reference property x, else null. */
    private DynamicComplexProperty refOfId(String name) {
        if (name != null && name.toLowerCase().endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof DynamicComplexProperty) {
                return (DynamicComplexProperty) p;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
