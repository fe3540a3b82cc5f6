package kd.bos.nocode.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * URL decoding of request values.
 */
public class URLCodecUtils {

    /**
     * Decodes UTF-8 percent escapes and '+' as a space. Null stays null; text that is not a valid
     * encoding (a lone '%') is returned as it is.
     */
    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return value;
        }
    }
}
