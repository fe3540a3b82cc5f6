/*
 * Checks the page the servlet sends for the start and share paths, through HTTP GETs made by
 * TestSupport.get. A bos_nocode_share record is saved first, so that the share URL is let in and
 * the debug and CDN query parameters are written into the page's inline script.
 */
package kd.bos.nocode.restapi.servlet;

import static kd.bos.nocode.TestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/** The servlet in a real Jetty, mounted as web.xml mounts it: /ierp/nocode/*. */
class NoCodeServletTest {

    /** No licence page, unless the URL carries a valid share id. */
    @Test
    void startPage() throws Exception {
        // The bare root answers 200 but shows the no-licence text, and so does a share id that has
        // no stored record.
        assertEquals(200, get("/").status);
        assertTrue(get("/").text().contains("没有许可"));
        assertTrue(get("/share/nosuchshare").text().contains("没有许可"));

        // The record's id is the path segment after /share/; only id and formid are set.
        DynamicObject share = BusinessDataServiceHelper.newDynamicObject("bos_nocode_share");
        share.set("id", "nc_start_share");
        share.set("formid", "form1");
        SaveServiceHelper.save(new DynamicObject[]{share});
        // The CDN value carries a quote and a closing script tag, to check how the page escapes it
        // inside a JavaScript string.
        String cdn = URLEncoder.encode("https://cdn.test/x';</script>", "UTF-8");
        String index = get("/share/nc_start_share?kdweb_debug=true&kdweb_cdn=" + cdn).text();
        assertFalse(index.contains("没有许可"));
        assertTrue(index.contains("<script src=\"/ierp/ncp/nocode/js/startup.js?v="));
        assertTrue(index.contains("window.__kd_debug__ = true;"));
        // The quote comes back as &#39; and the angle brackets as &lt; and &gt;, so the value
        // cannot end the quoted string or the script block.
        assertTrue(index.contains("window.__kd_cdnPath__ = 'https://cdn.test/x&#39;;&lt;/script&gt;';"));
        assertTrue(index.contains("window.__kd_nocode_userid__ = '100000';"));
        // Without kdweb_debug the page writes no debug flag at all, not even a false one.
        assertFalse(get("/share/nc_start_share").text().contains("__kd_debug__"));
    }
}
