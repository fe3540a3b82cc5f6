// Stand-in for the host platform's URL check: a link is valid when blank or an absolute http(s) URL
// with a host.
package kd.bos.form.control;

import java.net.URI;

import kd.bos.dataentity.utils.StringUtils;

public class UrlUtil {

    public static boolean checkUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return true;
        }
        try {
            URI uri = new URI(url.trim());
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && StringUtils.isNotBlank(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }
}
