package kd.bos.nocode.restapi.handle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Turns records of a form into maps of their selected fields' text values.
 */
public class PropertyHandleUtil {

    /**
     * One map for each record of the root entity, in order: each selected field that the record
     * has, in the order of the set, with its text value. rootKey names the root entity ("$").
     */
    public static List<Map<String, Object>> toMapListRoot(String entityNumber, String rootKey, DynamicObject[] data, Set<String> selectSet) {
        // data must not be null. An empty array gives an empty list.
        List<Map<String, Object>> list = new ArrayList<>(data.length);
        for (DynamicObject obj : data) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : selectSet) {
                // A selected key the record lacks is left out, not written as null, so maps of
                // different records may differ in keys.
                if (obj.containsProperty(key)) {
                    map.put(key, toText(obj.get(key)));
                }
            }
            list.add(map);
        }
        return list;
    }

    /**
     * As toMapListRoot, for loaded records whose reference fields hold the referenced records:
     * those give the referenced record's name.
     */
    public static List<Map<String, Object>> toMapListRoot2RefBill(String entityNumber, String rootKey, DynamicObject[] data, Set<String> selectSet) {
        // The mapping is the same as toMapListRoot; referenced records go through toText in both.
        return toMapListRoot(entityNumber, rootKey, data, selectSet);
    }

    /**
     * A referenced record gives its name (its id when it has none), a multi-language text its
     * current text, entry rows one map of their fields each; other values stay as they are.
     */
    private static Object toText(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            // The name goes through toText again, so a multi-language name gives its text. A
            // reference without "name" gives its key.
            return ref.containsProperty("name") ? toText(ref.get("name")) : ref.getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Map<String, Object> map = new LinkedHashMap<>();
                // Entry rows give every property of the row type, not only selected fields; nested
                // entries are mapped the same way.
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    map.put(p.getName(), toText(row.get(p)));
                }
                rows.add(map);
            }
            return rows;
        }
        if (value instanceof LocaleString || value instanceof OrmLocaleValue) {
            return value.toString();
        }
        return value;
    }
}
