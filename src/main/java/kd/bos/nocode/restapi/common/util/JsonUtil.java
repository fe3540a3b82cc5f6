package kd.bos.nocode.restapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON text of REST API results.
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Writes every object in full (no "$ref" back references), keeping null values.
     */
    public static String format(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
    }
}
