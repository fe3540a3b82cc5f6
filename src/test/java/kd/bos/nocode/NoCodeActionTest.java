package kd.bos.nocode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.NoCodeDesignerExample;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.restapi.servlet.NoCodeServlet;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The .do actions of NoCodeAction through the servlet in a real Jetty (mounted as web.xml mounts it,
 * stored files served under /ierp/files as `mvn jetty:run` serves them), on a form saved through the
 * designer example.
 */
class NoCodeActionTest {

    private static final String FORM = "nc_act_form";
    private static final String APP = "nc_act_app";
    private static Server server;
    private static String base;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        Path files = Files.createTempDirectory("nocode-files");
        System.setProperty("nocode.file.dir", files.toString());
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ierp");
        context.addServlet(NoCodeServlet.class, "/nocode/*");
        ContextHandler fileContext = new ContextHandler("/ierp/files");
        fileContext.setResourceBase(files.toString());
        fileContext.setHandler(new ResourceHandler());
        server.setHandler(new ContextHandlerCollection(fileContext, context));
        server.start();
        String root = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ierp";
        System.setProperty("domain.contextUrl", root);
        base = root + "/nocode";

        Map<String, Object> sample = JSON.parseObject(new String(Files.readAllBytes(Paths.get("samples/sales-order.json")),
                StandardCharsets.UTF_8));
        ((Map<String, Object>) sample.get("model")).put("id", FORM);
        ((Map<String, Object>) sample.get("model")).put("bizappid", APP);
        assertEquals(Boolean.TRUE, NoCodeDesignerExample.createAndSave(sample).get("success"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        System.clearProperty("nocode.file.dir");
        System.clearProperty("domain.contextUrl");
    }

    /** W14: metadata of the saved form, its entity, operations, controls, tables, domain models, jars. */
    @Test
    void metadataActions() throws Exception {
        assertTrue(get("/help.do")[1].contains("getTableInfo.do"));
        assertEquals(FORM, JSON.parseObject(get("/getFormMetadata.do?formId=" + FORM)[1]).getString("Key"));
        assertEquals(FORM, JSON.parseObject(get("/getEntityMetadata.do?entityId=" + FORM)[1]).getString("Key"));
        assertEquals(4, JSON.parseObject(get("/getMetadata.do?fid=" + FORM)[1]).getJSONArray("Items").size());
        assertEquals(5, JSON.parseArray(get("/getControl.do?formId=" + FORM)[1]).size());
        JSONObject table = JSON.parseArray(get("/getTableInfo.do?formId=" + FORM)[1]).getJSONObject(0);
        JSONObject type = JSON.parseObject(get("/getEntityType.do?entityId=" + FORM)[1]);
        assertEquals(table.getString("table"), type.getString("table"));
        assertEquals(type, JSON.parseObject(get("/getEntityType.do?cache=true&entityId=" + FORM)[1]));
        assertTrue(type.getJSONArray("properties").toString().contains(table.getJSONObject("columns").getString("amount")));
        assertTrue(JSON.parseObject(get("/getEntityOperate.do?entityId=" + FORM)[1]).containsKey("audit"));
        assertEquals("save", JSON.parseObject(get("/getEntityOperate.do?operKey=save&entityId=" + FORM)[1]).getString("OperationType"));
        JSONObject model = JSON.parseObject(get("/getDomainModel.do?modelType=BillFormModel&targetFormId=" + FORM)[1]);
        assertEquals(FORM, model.getJSONObject("target").getString("number"));
        assertTrue(model.getJSONArray("elements").toString().contains("\"NoCodeTextField\""));
        assertTrue(get("/getWfDomainModel.do")[1].contains("NoCodeWfNodeUserInput"));
        assertTrue(JSON.parseArray(get("/getJarInfo.do?jarname=fastjson")[1]).getJSONObject(0).getString("name").startsWith("fastjson"));
        for (String action : new String[]{"/getFormMetadata.do", "/getControl.do", "/getTableInfo.do"}) {
            assertEquals("formId is null", get(action)[1]);
        }
    }

    /** W15: an app's metadata exported to a file behind a download link, and that file imported again. */
    @Test
    void exportImport() throws Exception {
        assertEquals("appId is null", get("/exportMetaByApp.do")[1]);
        assertEquals("appId is null", get("/exportJsonMetaByApp.do")[1]);
        assertEquals("导出生成失败", get("/exportJsonMetaByApp.do?appId=nc_no_app")[1]);
        String json = new String(download(link(get("/exportJsonMetaByApp.do?appId=" + APP)[1])), StandardCharsets.UTF_8);
        assertEquals(FORM, JSON.parseObject(json).getJSONArray("forms").getJSONObject(0).getString("key"));
        byte[] zip = download(link(get("/exportMetaByApp.do?appId=" + APP)[1]));

        DB.update(DBRoute.meta, "delete from t_meta_formdesign where fnumber = ?", new Object[]{FORM});
        assertNull(MetadataDao.getIdByNumber(FORM, MetaCategory.Form));
        assertEquals("文件上传：multipart/form-data", post("/importMetaByApp.do", "text/plain", zip)[1]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"app.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(zip);
        body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        String imported = post("/importMetaByApp.do", "multipart/form-data; boundary=b0undary", body.toByteArray())[1];
        assertEquals(Boolean.TRUE, JSON.parseObject(imported).get(FORM));
        assertNotNull(MetadataDao.getIdByNumber(FORM, MetaCategory.Form));
    }

    /** W16: analysis columns, a filtered page of records, the QFilter of a filter text. */
    @Test
    void qing() throws Exception {
        for (int amount : new int[]{3, 8, 20}) {
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject(FORM);
            order.set("customer", "c" + amount);
            order.set("amount", new BigDecimal(amount));
            SaveServiceHelper.save(new DynamicObject[]{order});
        }
        JSONArray columns = JSON.parseObject(get("/getQingMeta.do?appId=" + APP + "&formId=" + FORM)[1]).getJSONArray("columns");
        assertEquals("number", columns.getJSONObject(2).getString("dataType"));
        JSONObject data = JSON.parseObject(get("/getQingData.do?appId=" + APP + "&formId=" + FORM
                + "&pageNo=2&pageSize=1&filters=amount%20GT%205")[1]);
        assertEquals(2, data.getIntValue("total"));
        assertEquals("c20", data.getJSONArray("rows").getJSONArray(0).getString(data.getJSONArray("columns").indexOf("customer")));
        JSONObject filter = JSON.parseObject(get("/getQingQFilter.do?formId=" + FORM + "&filterStr=amount%20GT%205%20AND%20level%20EQ%20'A'")[1]);
        assertEquals("amount", filter.getString("property"));
        assertEquals("level", filter.getJSONArray("nests").getJSONObject(0).getString("property"));
        assertEquals("500", get("/getQingQFilter.do?formId=" + FORM + "&filterStr=nofield%20GT%205")[0]);
    }

    /** W17: the forms a tag names saved again; a record's flow instances whose model is gone cleared. */
    @Test
    void maintenance() throws Exception {
        assertEquals(Boolean.TRUE, JSON.parseObject(get("/fixupData.do?tag=" + APP)[1]).get(FORM));
        assertEquals("{}", get("/fixupData.do?tag=nc_no_app")[1]);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(FORM);
        order.set("customer", "wf");
        SaveServiceHelper.save(new DynamicObject[]{order});
        String pk = order.getPkValue().toString();
        NoCodeWorkflowServiceHelper.getProcessesByEntityNumber(FORM);
        for (long model : new long[]{1, 2}) {
            DB.update(DBRoute.meta, "insert into t_wf_nocode_model (fid, fentitynumber, ftriggermode) values (?, ?, 'newsubmit')",
                    new Object[]{model, FORM});
            NoCodeWorkflowServiceHelper.tryTriggerProcess(model, pk, "newsubmit");
        }
        DB.update(DBRoute.meta, "delete from t_wf_nocode_model where fid = 2", new Object[0]);
        assertEquals(1, JSON.parseObject(get("/clearInvalidWfInfo.do?entityNumber=" + FORM + "&pkId=" + pk)[1]).getIntValue("cleared"));
        assertEquals(Long.valueOf(1), DB.query(DBRoute.meta, "select fmodelid from t_wf_nocode_instance where fbusinesskey = ?",
                new Object[]{pk}, rs -> rs.next() ? rs.getLong(1) : null));
    }

    private static String link(String page) {
        return page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String[] get(String path) throws Exception {
        return read((HttpURLConnection) new URL(base + path).openConnection());
    }

    private static String[] post(String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body);
        }
        return read(con);
    }

    private static String[] read(HttpURLConnection con) throws Exception {
        int status = con.getResponseCode();
        try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String[]{String.valueOf(status), new String(out.toByteArray(), StandardCharsets.UTF_8)};
        }
    }
}
