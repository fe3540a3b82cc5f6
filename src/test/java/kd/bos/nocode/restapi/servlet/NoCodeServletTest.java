package kd.bos.nocode.restapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The servlet in a real Jetty, mounted as web.xml mounts it: /ierp/nocode/*.
 */
class NoCodeServletTest {

    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ierp");
        context.addServlet(NoCodeServlet.class, "/nocode/*");
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ierp/nocode";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** W1: no licence page, unless the URL carries a valid share id. */
    @Test
    void startPage() throws Exception {
        String[] noLicence = get("/");
        assertEquals("200", noLicence[0]);
        assertTrue(noLicence[1].contains("没有许可"));
        assertTrue(get("/share/nosuchshare")[1].contains("没有许可"));

        DynamicObject share = BusinessDataServiceHelper.newDynamicObject("bos_nocode_share");
        share.set("id", "share1");
        share.set("formid", "form1");
        SaveServiceHelper.save(new DynamicObject[]{share});
        String cdn = URLEncoder.encode("https://cdn.test/x';</script>", "UTF-8");
        String index = get("/share/share1?kdweb_debug=true&kdweb_cdn=" + cdn)[1];
        assertFalse(index.contains("没有许可"));
        assertTrue(index.contains("<script src=\"/ierp/ncp/nocode/js/startup.js?v="));
        assertTrue(index.contains("window.__kd_debug__ = true;"));
        assertTrue(index.contains("window.__kd_cdnPath__ = 'https://cdn.test/x&#39;;&lt;/script&gt;';"));
        assertTrue(index.contains("window.__kd_nocode_userid__ = '100000';"));
        assertFalse(get("/share/share1")[1].contains("__kd_debug__"));
    }

    /** A REST request goes through RestApiExecute and its error comes back as the JSON result. */
    @Test
    void restErrorAndAction() throws Exception {
        String[] query = get("/v2/app1/common?page_size=0");
        JSONObject result = JSON.parseObject(query[1]);
        assertEquals("200", query[0]);
        assertEquals(Boolean.FALSE, result.getBoolean("status"));
        assertEquals("页大小page_size的取值范围是[1, 10000]的正整数", result.getString("message"));
        assertEquals("1", result.getString("errorCode"));

        assertEquals("表单不存在", JSON.parseObject(get("/v2/app1/nosuchform1?page_size=0")[1]).getString("message"));
        assertEquals("formId is null", get("/getFormMetadata.do")[1]);
    }

    private static String[] get(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        int status = con.getResponseCode();
        try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String[]{String.valueOf(status), new String(out.toByteArray(), StandardCharsets.UTF_8)};
        }
    }
}
