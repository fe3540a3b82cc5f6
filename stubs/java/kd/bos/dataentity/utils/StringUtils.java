// Stand-in for the host platform's string helpers: the same checks as commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** True for null or a value whose text is blank. */
    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    /** True for a value whose text is not blank. */
    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
