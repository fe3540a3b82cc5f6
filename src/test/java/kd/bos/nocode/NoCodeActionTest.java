/*
 * Calls the NoCodeAction .do endpoints over HTTP through the Jetty server that TestSupport starts,
 * against one sample form saved once before all tests. Replies are read as text or parsed with
 * fastjson, then cross-checked directly against metadata and business tables through DB,
 * MetadataDao and the service helpers. Refusals are produced by setting the nocode.platmanagers
 * property for a few requests and putting its earlier value back afterwards.
 */
package kd.bos.nocode;

import static kd.bos.nocode.TestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The .do actions of NoCodeAction through the servlet in a real Jetty (TestSupport), on a form saved
 * through the designer example.
 */
class NoCodeActionTest {

    private static final String FORM = "nc_act_form";
    /**
     * The form's bizappid is set to this value, so export by app and fixupData by tag find the
     * form.
     */
    private static final String APP = "nc_act_app";
    /**
     * NoCodePermHelper.verifyPlatManage reads this property. When it is unset, the current user
     * counts as manager. When it is "1", only user id 1 does, which is why the guarded requests
     * below expect "无平台管理权限".
     */
    private static final String MANAGERS = "nocode.platmanagers";

    /**
     * Runs once for the class, so every test shares one saved form and the records the tests add
     * to it.
     */
    @BeforeAll
    @SuppressWarnings("unchecked")
    static void form() throws Exception {
        Map<String, Object> sample = TestSupport.sample(FORM);
        ((Map<String, Object>) sample.get("model")).put("bizappid", APP);
        TestSupport.save(sample);
    }

    /** Metadata of the saved form, its entity, operations, controls, tables, domain models, jars. */
    @Test
    void metadataActions() throws Exception {
        assertTrue(get("/help.do").text().contains("getTableInfo.do"));
        assertEquals(FORM, JSON.parseObject(get("/getFormMetadata.do?formId=" + FORM).text()).getString("Key"));
        assertEquals(FORM, JSON.parseObject(get("/getEntityMetadata.do?entityId=" + FORM).text()).getString("Key"));
        // The item and control counts follow the sample bill in samples/sales-order.json, and
        // change with it.
        assertEquals(4, JSON.parseObject(get("/getMetadata.do?fid=" + FORM).text()).getJSONArray("Items").size());
        assertEquals(5, JSON.parseArray(get("/getControl.do?formId=" + FORM).text()).size());
        JSONObject table = JSON.parseArray(get("/getTableInfo.do?formId=" + FORM).text()).getJSONObject(0);
        JSONObject type = JSON.parseObject(get("/getEntityType.do?entityId=" + FORM).text());
        assertEquals(table.getString("table"), type.getString("table"));
        // The cached entity type must equal the freshly built one.
        assertEquals(type, JSON.parseObject(get("/getEntityType.do?cache=true&entityId=" + FORM).text()));
        // The physical column that getTableInfo reports for the field amount must appear among the
        // entity type's properties.
        assertTrue(type.getJSONArray("properties").toString().contains(table.getJSONObject("columns").getString("amount")));
        assertTrue(JSON.parseObject(get("/getEntityOperate.do?entityId=" + FORM).text()).containsKey("audit"));
        assertEquals("save", JSON.parseObject(get("/getEntityOperate.do?operKey=save&entityId=" + FORM).text()).getString("OperationType"));
        JSONObject model = JSON.parseObject(get("/getDomainModel.do?modelType=BillFormModel&targetFormId=" + FORM).text());
        assertEquals(FORM, model.getJSONObject("target").getString("number"));
        assertTrue(model.getJSONArray("elements").toString().contains("\"NoCodeTextField\""));
        assertTrue(get("/getWfDomainModel.do").text().contains("NoCodeWfNodeUserInput"));
        assertTrue(JSON.parseArray(get("/getJarInfo.do?jarname=fastjson").text()).getJSONObject(0).getString("name").startsWith("fastjson"));
        // With formId missing, each of these actions answers with the plain text "formId is null"
        // instead of failing.
        for (String action : new String[]{"/getFormMetadata.do", "/getControl.do", "/getTableInfo.do"}) {
            assertEquals("formId is null", get(action).text());
        }
    }

    /** An app's metadata exported to a file behind a download link, and that file imported again. */
    @Test
    void exportImport() throws Exception {
        assertEquals("appId is null", get("/exportMetaByApp.do").text());
        assertEquals("appId is null", get("/exportJsonMetaByApp.do").text());
        // An app id with no forms gives the failure text rather than a link.
        assertEquals("导出生成失败", get("/exportJsonMetaByApp.do?appId=nc_no_app").text());
        // The export answers with a page holding a download link. download follows that link into
        // the served file directory.
        String json = new String(download(get("/exportJsonMetaByApp.do?appId=" + APP).text()), StandardCharsets.UTF_8);
        assertEquals(FORM, JSON.parseObject(json).getJSONArray("forms").getJSONObject(0).getString("key"));
        byte[] zip = download(get("/exportMetaByApp.do?appId=" + APP).text());

        // Removes the form's design row directly, so the import below has to recreate it. The next
        // line confirms it is gone.
        DB.update(DBRoute.meta, "delete from t_meta_formdesign where fnumber = ?", new Object[]{FORM});
        assertNull(MetadataDao.getIdByNumber(FORM, MetaCategory.Form));
        // A non-multipart upload gets back the usage text naming multipart/form-data.
        assertEquals("文件上传：multipart/form-data", TestSupport.send("/importMetaByApp.do", zip, "Content-Type", "text/plain").text());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A multipart body built by hand: boundary b0undary, one part named file carrying the zip
        // from the export.
        body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"app.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(zip);
        body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        // setProperty returns the previous value. The finally block restores it so later requests
        // and tests see the default managers again.
        String managers = System.setProperty(MANAGERS, "1");
        try {
            assertEquals("无平台管理权限", TestSupport.send("/importMetaByApp.do", body.toByteArray(), "Content-Type", "multipart/form-data; boundary=b0undary").text());
            // A refused import must leave the form absent.
            assertNull(MetadataDao.getIdByNumber(FORM, MetaCategory.Form));
        } finally {
            restore(managers);
        }
        String imported = TestSupport.send("/importMetaByApp.do", body.toByteArray(), "Content-Type", "multipart/form-data; boundary=b0undary").text();
        // The import reply maps each imported form number to true.
        assertEquals(Boolean.TRUE, JSON.parseObject(imported).get(FORM));
        assertNotNull(MetadataDao.getIdByNumber(FORM, MetaCategory.Form));
    }

    /** Analysis columns, a filtered page of records, the QFilter of a filter text. */
    @Test
    void qing() throws Exception {
        // Saves three records with amounts 3, 8 and 20. The filter "amount GT 5" matches 8 and 20,
        // so total is 2. With pageSize 1, page 2 is expected to hold c20.
        for (int amount : new int[]{3, 8, 20}) {
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject(FORM);
            order.set("customer", "c" + amount);
            order.set("amount", new BigDecimal(amount));
            SaveServiceHelper.save(new DynamicObject[]{order});
        }
        JSONArray columns = JSON.parseObject(get("/getQingMeta.do?appId=" + APP + "&formId=" + FORM).text()).getJSONArray("columns");
        assertEquals("number", columns.getJSONObject(2).getString("dataType"));
        JSONObject data = JSON.parseObject(get("/getQingData.do?appId=" + APP + "&formId=" + FORM
                + "&pageNo=2&pageSize=1&filters=amount%20GT%205").text());
        assertEquals(2, data.getIntValue("total"));
        // Rows are arrays ordered like the reply's columns, so the customer value is found by that
        // column's index.
        assertEquals("c20", data.getJSONArray("rows").getJSONArray(0).getString(data.getJSONArray("columns").indexOf("customer")));
        // For "amount GT 5 AND level EQ 'A'", the first condition is the top-level property and
        // the second sits in nests.
        JSONObject filter = JSON.parseObject(get("/getQingQFilter.do?formId=" + FORM + "&filterStr=amount%20GT%205%20AND%20level%20EQ%20'A'").text());
        assertEquals("amount", filter.getString("property"));
        assertEquals("level", filter.getJSONArray("nests").getJSONObject(0).getString("property"));
        // A filter on a field the form lacks answers with status 500.
        assertEquals(500, get("/getQingQFilter.do?formId=" + FORM + "&filterStr=nofield%20GT%205").status);
    }

    /** The forms a tag names saved again; a record's flow instances whose model is gone cleared. */
    @Test
    void maintenance() throws Exception {
        assertEquals(Boolean.TRUE, JSON.parseObject(get("/fixupData.do?tag=" + APP).text()).get(FORM));
        // An unknown tag names no forms, so the reply is an empty object.
        assertEquals("{}", get("/fixupData.do?tag=nc_no_app").text());
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(FORM);
        order.set("customer", "wf");
        SaveServiceHelper.save(new DynamicObject[]{order});
        String pk = order.getPkValue().toString();
        NoCodeWorkflowServiceHelper.getProcessesByEntityNumber(FORM);
        long kept = ID.genLongId();
        long gone = ID.genLongId();
        // Inserts two flow models for the form and triggers a process instance of each on the
        // record. Deleting the second model then leaves one instance whose model is gone.
        for (long model : new long[]{kept, gone}) {
            DB.update(DBRoute.meta, "insert into t_wf_nocode_model (fid, fentitynumber, ftriggermode) values (?, ?, 'newsubmit')",
                    new Object[]{model, FORM});
            NoCodeWorkflowServiceHelper.tryTriggerProcess(model, pk, "newsubmit");
        }
        DB.update(DBRoute.meta, "delete from t_wf_nocode_model where fid = ?", new Object[]{gone});
        String managers = System.setProperty(MANAGERS, "1");
        try {
            assertEquals("无平台管理权限", get("/fixupData.do?tag=" + APP).text());
            assertEquals("无平台管理权限", get("/clearInvalidWfInfo.do?entityNumber=" + FORM + "&pkId=" + pk).text());
        } finally {
            restore(managers);
        }
        // Only the instance of the deleted model is cleared, so cleared is 1.
        assertEquals(1, JSON.parseObject(get("/clearInvalidWfInfo.do?entityNumber=" + FORM + "&pkId=" + pk).text()).getIntValue("cleared"));
        // Reads the record's remaining instance; its model must be the one still present.
        assertEquals(Long.valueOf(kept), DB.query(DBRoute.meta, "select fmodelid from t_wf_nocode_instance where fbusinesskey = ?",
                new Object[]{pk}, rs -> rs.next() ? rs.getLong(1) : null));
    }

    /**
     * System.setProperty rejects a null value, so a property that was unset before is cleared
     * rather than set.
     */
    private static void restore(String managers) {
        if (managers == null) {
            System.clearProperty(MANAGERS);
        } else {
            System.setProperty(MANAGERS, managers);
        }
    }

    /**
     * (?s) lets . cross line breaks. The greedy pattern reduces the whole page to the value of its
     * last href attribute, which send fetches as a full URL or as a path under BASE.
     */
    private static byte[] download(String page) throws Exception {
        return get(page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1")).body;
    }
}
