package kd.bos.nocode.restapi.common.util;

/**
 * String checks and cleaning for the REST API.
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Makes request text safe to place inside an inline script string of a page: markup and quote
     * characters become HTML entities, and backslashes and line breaks are dropped. Null stays null.
     */
    public static String cleanXSSContent(String value) {
        if (value == null) {
            return null;
        }
        // The entities add only '&', '#', ';', letters and digits, so the later removals never
        // touch them. Example: "<b>\n'x'" becomes "&lt;b&gt;&#39;x&#39;".
        return value.replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;")
                .replace("\\", "").replace("\r", "").replace("\n", "");
    }

    /**
     * Makes a request parameter safe to show in a page: markup and quote characters become HTML
     * entities. Null stays null.
     */
    public static String cleanXSSParam(String value) {
        if (value == null) {
            return null;
        }
        // Same as cleanXSSContent, except that backslashes and line breaks are kept.
        return value.replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
