/*
 * Converts DynamicObject entities to plain maps and back through DcJsonSerializer, with a binder
 * built from the given DynamicObjectType. Each method creates its own binder and serializer with
 * the only-DB-property switch turned off. The list methods reuse one serializer across all
 * elements and keep the input order.
 */
package kd.bos.nocode.restapi.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;

public class DynamicObjectUtil {
    private DynamicObjectUtil() {
    }

    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objects, DynamicObjectType dt) {
        // Null or empty input returns the shared immutable empty list. Otherwise the result is a
        // new ArrayList sized to the input.
        if (objects == null || objects.length == 0) {
            return Collections.emptyList();
        }
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jsr = new DcJsonSerializer(binder);
        List<Map<String, Object>> list = new ArrayList<>(objects.length);

        for (DynamicObject object : objects) {
            Map<String, Object> map = jsr.serializeToMap(object, null);
            list.add(map);
        }
        return list;
    }

    public static Map<String, Object> serializeToMap(DynamicObject object, DynamicObjectType dt) {
        // A null object gives an immutable empty map rather than null.
        if (object == null) {
            return Collections.emptyMap();
        }
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jsr = new DcJsonSerializer(binder);
        return jsr.serializeToMap(object, null);
    }


    public static List<DynamicObject> deserializeFromMap(List<Map<String, Object>> objects, DynamicObjectType dt) {
        if (objects == null || objects.isEmpty()) {
            return Collections.emptyList();
        }

        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jsr = new DcJsonSerializer(binder);
        List<DynamicObject> list = new ArrayList<>(objects.size());

        for (Map<String, Object> object : objects) {
            // Each map becomes one DynamicObject of type dt, and the cast expects the serializer
            // to return a DynamicObject for every map.
            DynamicObject dynamicObject = (DynamicObject) jsr.deserializeFromMap(object, null);
            list.add(dynamicObject);
        }

        return list;
    }

}
