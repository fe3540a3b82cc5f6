// Stand-in for the host platform's JSON helpers (fastjson underneath); a DynamicObject is written as the
// map DcJsonSerializer makes of it.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            value = new DcJsonSerializer(new DynamicObjectSerializationBinder(o.getDynamicObjectType())).serializeToMap(o, null);
        }
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> itemType) {
        return (List<T>) JSON.parseArray(json, itemType);
    }
}
