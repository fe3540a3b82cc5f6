// Stand-in for the host platform's DynamicObject <-> map converter: property name to value; a reference
// becomes the referenced record's map, entry rows a list of maps, multi-language text its language map.
// Reading a map back makes a DynamicObject of the binder's type (a reference may also be given by key).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** The record as a map (the second argument is not used by this stand-in). */
    public Map<String, Object> serializeToMap(Object dataEntity, Object option) {
        return toMap((DynamicObject) dataEntity, 0);
    }

    private Map<String, Object> toMap(DynamicObject o, int depth) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (binder.isOnlyDbProperty() && p.isDbIgnore()) {
                continue;
            }
            Object v = o.get(p);
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row, depth));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = depth < 3 ? toMap((DynamicObject) v, depth + 1) : ((DynamicObject) v).getPkValue();
            } else if (v instanceof LocaleString || v instanceof OrmLocaleValue) {
                v = new HashMap<>((Map<?, ?>) v);
            }
            map.put(p.getName(), v);
        }
        return map;
    }

    /** A DynamicObject of the binder's type from the map (the second argument is not used). */
    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        return fromMap(binder.getType(), map);
    }

    @SuppressWarnings("unchecked")
    private DynamicObject fromMap(DynamicObjectType type, Map<String, Object> map) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p == null) {
                if (o.containsProperty(e.getKey())) {
                    o.set(e.getKey(), v);
                }
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection rows = ((DynamicCollectionProperty) p).createCollection(o);
                if (v instanceof List) {
                    for (Object row : (List<Object>) v) {
                        rows.add(fromMap(item, (Map<String, Object>) row));
                    }
                }
                v = rows;
            } else if (p instanceof DynamicComplexProperty && v instanceof Map) {
                v = fromMap(((DynamicComplexProperty) p).getComplexType(), (Map<String, Object>) v);
            } else if (!(p instanceof DynamicComplexProperty)) {
                v = Values.convert(v, p.getPropertyType());
            }
            o.set(p, v);
        }
        return o;
    }
}
