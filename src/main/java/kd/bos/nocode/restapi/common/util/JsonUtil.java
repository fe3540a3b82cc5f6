package kd.bos.nocode.restapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON text of REST API results.
 */
public class JsonUtil {

    /**
     * Writes every object in full (no "$ref" back references), keeping null values.
     */
    public static String format(Object value) {
        // Without DisableCircularReferenceDetect, an object reached twice would be written as a
        // "$ref" path, not as data. WriteMapNullValue keeps keys whose value is null in the
        // output.
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
    }

    /**
     * The JSON object text as nested maps and lists, keys in their order.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseJson2Map(String json) {
        // LinkedHashMap together with OrderedField keeps keys in the order of the text.
        return JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField);
    }
}
