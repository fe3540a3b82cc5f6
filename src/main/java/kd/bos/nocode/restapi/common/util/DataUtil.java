package kd.bos.nocode.restapi.common.util;

/**
 * Conversions of request values to int, String and boolean.
 */
public class DataUtil {

    /**
     * A number gives its int value, anything else is parsed from its text; text that is not an
     * integer throws NumberFormatException.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            // A fraction is dropped, e.g. 2.9 gives 2, and a Long outside the int range wraps.
            return ((Number) value).intValue();
        }
        // Null becomes the text "null" and so throws NumberFormatException. Surrounding spaces are
        // allowed.
        return Integer.parseInt(String.valueOf(value).trim());
    }

    public static String toStr(Object value) {
        // Any other value gives its toString.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A Boolean as it is; otherwise true only for the text "true" in any case.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Null, "yes" and "1" all give false.
        return value != null && Boolean.parseBoolean(String.valueOf(value).trim());
    }
}
