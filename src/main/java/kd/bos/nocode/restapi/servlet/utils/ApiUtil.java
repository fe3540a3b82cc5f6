/*
 * Checks whether the current request's Accept or Content-Type header mentions a media type by
 * plain substring match; a missing request or an empty header falls back to application/json.
 */
package kd.bos.nocode.restapi.servlet.utils;

import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

public class ApiUtil {

    private ApiUtil() {}

    public static boolean isAcceptType(String mediaType) {
        String accept = RestApiContext.getRequest() == null ? "" : RestApiContext.getRequest().getHeader("Accept");

        return isAcceptType(mediaType, accept);
    }

    /**
     * Example: with no header, "json" gives true and "application/xml" gives false; a header of
     * "application/json;charset=UTF-8" also matches "application/json".
     */
    public static boolean isAcceptType(String mediaType, String accept) {
        String defaultMediaType = "application/json";
        if (StringUtil.isEmpty(accept)) {
            return defaultMediaType.contains(mediaType);
        }
        return accept.contains(mediaType);
    }

    public static boolean isContentType(String mediaType) {
        String contentType = RestApiContext.getRequest() == null ? "" : RestApiContext.getRequest().getHeader("Content-Type");
        return isContentType(mediaType, contentType);
    }

    public static boolean isContentType(String mediaType, String contentType) {
        String defaultMediaType = "application/json";
        if (StringUtil.isEmpty(contentType)) {
            return defaultMediaType.contains(mediaType);
        }
        return contentType.contains(mediaType);
    }

}
