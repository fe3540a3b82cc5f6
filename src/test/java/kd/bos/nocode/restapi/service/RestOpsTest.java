/*
 * Covers operations beyond plain record CRUD: batch status changes and deletes, entry rows, image
 * and attachment uploads, printing, the icon and app-export services, and RestApiWrapImpl's calls.
 * Most tests go over HTTP through call, which picks a GET, a JSON POST or a raw POST from its body
 * argument; upload builds multipart bodies on top of call. entryRows skips HTTP and runs a
 * RestApiRequest through RestApiExecute via execute, reading the RestBaseFilterResult directly.
 * Results are checked in reply fields, in records loaded back, or in files read back from
 * FileService.
 */
package kd.bos.nocode.restapi.service;

import static kd.bos.nocode.TestSupport.saveSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.TestSupport;
import kd.bos.nocode.TestSupport.Reply;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.RestApiWrapImpl;
import kd.bos.nocode.restapi.action.operation.RestApiExecute;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.constant.ApiVersion;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.constant.OperationType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * The REST operations through the servlet in a real Jetty (TestSupport), on forms saved
 * through the designer's example; entry rows through RestApiExecute, RestApiWrapImpl through its calls.
 */
class RestOpsTest {

    /**
     * Path prefix of the sample app's services; appending a form id gives that form's URL.
     */
    private static final String APP = "/v2/nc_sample_app/";

    /** Status operations and delete over the records selected, each record reported; the form's and the batch's checks. */
    @Test
    @SuppressWarnings("unchecked")
    void batch() throws Exception {
        String formId = saveSample("nc_ops_batch");
        String url = APP + "nc_ops_batch";
        JSONArray saved = call(url, "{'data':[{'customer':'A','amount':1},{'customer':'B','amount':2},{'customer':'C','amount':3}]}").json()
                .getJSONObject("data").getJSONArray("result");
        long a = saved.getJSONObject(0).getLongValue("id");
        long c = saved.getJSONObject(2).getLongValue("id");
        // filter and search both apply: amount GE 2 selects B and C, search C narrows that to one
        // record, which alone is submitted.
        assertEquals(1, call(url + "/batch", "{'operation':'submit','filter':'amount GE 2','search':'C'}").json().getJSONObject("data").getJSONArray("result").size());
        // a was never submitted, so it fails as the first record; c, submitted above, is expected
        // to go through, as its billstatus read next shows.
        JSONObject audit = call(url + "/batch", "{'operation':'audit','ids':['" + a + "','" + c + "']}").json();
        assertEquals("第1条表单记录：只有已提交的单据才能审核", audit.getString("message"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(c, "nc_ops_batch").getString("billstatus"));
        // filter and queryFilter are combined: amount GT 0 selects all three, and the queryFilter
        // keeps only A.
        assertEquals("0", call(url + "/batch", "{'operation':'disable','filter':'amount GT 0','queryFilter':\"customer EQ 'A'\"}").json().getString("errorCode"));
        // After disable, A's enable field reads 0.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(a, "nc_ops_batch").getString("enable"));
        assertEquals("0", call(url + "/batch", "{'operation':'delete','filter':\"customer EQ 'A'\"}").json().getString("errorCode"));
        assertNull(BusinessDataServiceHelper.loadSingle(a, "nc_ops_batch"));
        // print is not offered as a batch operation; only the start of the message is checked.
        assertTrue(call(url + "/batch", "{'operation':'print','filter':'amount GT 0'}").json().getString("message").startsWith("不支持批量操作 print"));
        // A batch naming neither filter nor ids is refused.
        assertEquals("请指定要操作的记录：filter 或 ids", call(url + "/batch", "{'operation':'unaudit'}").json().getString("message"));

        // Removes the enable operation from every entity item that lists operations and saves the
        // form again, so the batch enable below finds it unconfigured.
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId);
        for (Map<String, Object> item : (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items")) {
            // Items without an Operations list are skipped.
            if (item.get("Operations") != null) {
                ((List<Map<String, Object>>) item.get("Operations")).removeIf(op -> "enable".equals(op.get("Key")));
            }
        }
        assertEquals(Boolean.TRUE, new NoCodeDesignerData().save(content).get("success"));
        assertEquals("nc_ops_batch 业务对象未配置 启用 操作", call(url + "/batch", "{'operation':'enable','filter':'amount GT 0'}").json().getString("message"));
    }

    /** Rows appended to and deleted from an entry of saved records; an unknown entry or row is its record's error. */
    @Test
    void entryRows() throws Exception {
        // A form of its own with a title and an entry, items, whose rows carry a sku field.
        TestSupport.save(JSON.parseObject("{'model': {'id': 'nc_ops_entry', 'name': '入库',"
                + " 'modelType': 'BillFormModel', 'bizappid': 'nc_sample_app'}, 'formmeta': {'Items': []}, 'entitymeta': {'Items': ["
                + "{'_Type_': 'NoCodeTextField', 'Id': 'title', 'Key': 'title', 'Name': '标题'},"
                + "{'_Type_': 'EntryEntity', 'Id': 'items', 'Key': 'items', 'Name': '明细'},"
                + "{'_Type_': 'NoCodeTextField', 'Id': 'sku', 'Key': 'sku', 'Name': '货品', 'ParentId': 'items'}]}}"));
        // The record and its first row, old, are saved through SaveServiceHelper without REST, so
        // only the entry operations are exercised.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("nc_ops_entry");
        record.set("title", "T1");
        record.getDynamicObjectCollection("items").addNew().set("sku", "old");
        SaveServiceHelper.save(new DynamicObject[]{record});
        Object id = record.getPkValue();

        // Two records in one call: the first gets n1 and n2 appended, while the second names id 5,
        // which does not exist, and is reported in its own result.
        RestBaseFilterResult added = execute(OperationType.APPENDENTRYROWS, "[{'id':" + id + ",'items':[{'sku':'n1'},{'sku':'n2'}]},{'id':5,'items':[]}]");
        assertTrue(added.getResult().get(0).isBillStatus());
        assertEquals("[id 为 5 的记录不存在]", added.getResult().get(1).getErrors().toString());
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(id, "nc_ops_entry").getDynamicObjectCollection("items");
        // Appended rows follow the existing row in the order sent.
        assertEquals("old,n1,n2", rows.get(0).getString("sku") + "," + rows.get(1).getString("sku") + "," + rows.get(2).getString("sku"));

        // Deletes the row old by its row primary key, leaving n1 and n2.
        RestBaseFilterResult deleted = execute(OperationType.DELETEENTRYROWS, "{'id':" + id + ",'items':[" + rows.get(0).getPkValue() + "]}");
        assertTrue(deleted.getResult().get(0).isBillStatus());
        assertEquals(2, BusinessDataServiceHelper.loadSingle(id, "nc_ops_entry").getDynamicObjectCollection("items").size());
        // An unknown entry key and an unknown row id are both errors of the same record; a TreeSet
        // sorts them, so their reported order does not matter.
        assertEquals("[分录 items 中没有 id 为 7 的行, 分录 nosuch 不存在]", new TreeSet<>(execute(OperationType.DELETEENTRYROWS,
                "{'id':" + id + ",'nosuch':[1],'items':[7]}").getResult().get(0).getErrors()).toString());
    }

    /** An image stored by the file service under the URL answered; a non-image refused. */
    @Test
    void imageUpload() throws Exception {
        // The returned URL ends with the uploaded file name, and reading it back through
        // FileService gives the uploaded bytes.
        JSONObject image = upload("image", "pic.png", "png bytes").json();
        assertTrue(image.getJSONObject("data").getString("url").endsWith("/pic.png"));
        assertEquals("png bytes", new String(FileService.read(image.getJSONObject("data").getString("url")), StandardCharsets.UTF_8));
        // A .txt name is refused, with the accepted image types in the message.
        assertEquals("note.txt 不是图片文件（png、jpg、jpeg、gif、bmp、webp、svg）", upload("image", "note.txt", "x").json().getString("message"));
    }

    /** An attachment stored by the file service, served at the URL answered; a request without a file refused. */
    @Test
    void attachmentUpload() throws Exception {
        // The name holds #, a space and %, all of which need escaping in a URL; fetching the
        // returned URL still gives the content, whose size is 4 bytes.
        JSONObject attachment = upload("attachment", "inv#12 %.txt", "text").json().getJSONObject("data");
        assertEquals(4, attachment.getIntValue("size"));
        assertEquals("text", TestSupport.get(attachment.getString("url")).text());
        // With no file part the HTTP status is 400, while the JSON errorCode reads 500.
        Reply noFile = upload("attachment", null, null);
        assertEquals(400, noFile.status);
        assertEquals("500", noFile.json().getString("errorCode"));
    }

    /** The records asked for printed to a text file, streamed for octet-stream, else its URL in JSON; an unknown id refused. */
    @Test
    void print() throws Exception {
        saveSample("nc_ops_print");
        // P2 is saved without an amount.
        JSONArray saved = call(APP + "nc_ops_print", "{'data':[{'customer':'P1','amount':5},{'customer':'P2'}]}").json().getJSONObject("data").getJSONArray("result");
        // The ids are listed P2 first, then P1, and the printed text keeps that order.
        String ids = "{'ids':['" + saved.getJSONObject(1).getString("id") + "','" + saved.getJSONObject(0).getString("id") + "']}";
        // With Accept set to application/octet-stream the reply body is the printed text itself.
        String text = new String(call(APP + "nc_ops_print/print", ids, "Accept", "application/octet-stream").body, StandardCharsets.UTF_8);
        // The text opens with a title line, then a separator marking record 1 of 2.
        assertTrue(text.startsWith("销售订单\n\n==== 1 / 2 ====\n"), text);
        assertTrue(text.indexOf("客户: P2") < text.indexOf("客户: P1") && text.contains("金额: 5\n"), text);
        // Without that header the same print is stored as a file and its URL is answered in JSON;
        // the stored file must equal the streamed text.
        String url = call(APP + "nc_ops_print/print", ids).json().getJSONObject("data").getString("url");
        assertEquals(text, new String(FileService.read(url), StandardCharsets.UTF_8));
        assertEquals("id 为 9 的记录不存在", call(APP + "nc_ops_print/print", "{'ids':['9']}").json().getString("message"));
    }

    /** The two direct services answer their own URLs: an icon's SVG, an app's metadata zipped. */
    @Test
    void directServices() throws Exception {
        saveSample("nc_ops_export");
        // A null body makes call send a GET.
        assertTrue(new String(call("/v2/nocode_sys/common/icon/line/form", null).body, StandardCharsets.UTF_8).startsWith("<svg"));
        Reply missing = call("/v2/nocode_sys/common/icon/line/nosuch", null);
        // An unknown icon still answers HTTP 200, with the error in the JSON message.
        assertEquals(200, missing.status);
        assertEquals("图标 /v2/nocode_sys/common/icon/line/nosuch 不存在", missing.json().getString("message"));
        // The export reply is a zip whose first entry is named after the app and holds the form
        // saved above.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(call(APP + "app/export", null).body))) {
            assertEquals("nc_sample_app.json", zip.getNextEntry().getName());
            // The \A delimiter makes the Scanner read the whole entry as one token.
            assertTrue(new Scanner(zip, "UTF-8").useDelimiter("\\A").next().contains("nc_ops_export"));
        }
        // An app without metadata has nothing to export and is refused.
        assertEquals("应用 nosuchapp 没有可导出的元数据", call("/v2/nosuchapp/app/export", null).json().getString("message"));
    }

    /** The wrapper's queries give a form's records, list config, filter items and values, the line icons and a page of a record's entry rows. */
    @Test
    @SuppressWarnings("unchecked")
    void restApiWrap() throws Exception {
        // The sample form gets an entry, lines, with a sku field before it is saved.
        Map<String, Object> sample = TestSupport.sample("nc_ops_wrap");
        ((List<Object>) ((Map<String, Object>) sample.get("entitymeta")).get("Items")).addAll(JSON.parseArray("[{'_Type_': 'EntryEntity',"
                + " 'Id': 'lines', 'Key': 'lines', 'Name': '明细'}, {'_Type_': 'NoCodeTextField', 'Id': 'sku', 'Key': 'sku', 'Name': '货品', 'ParentId': 'lines'}]"));
        TestSupport.save(sample);
        // W1 carries three entry rows, which the entry paging at the end splits over two pages.
        JSONArray saved = call(APP + "nc_ops_wrap", "{'data':[{'customer':'W1','level':'A','amount':1,'lines':[{'sku':'s1'},{'sku':'s2'},{'sku':'s3'}]},"
                + "{'customer':'W2','level':'B','amount':9}]}").json().getJSONObject("data").getJSONArray("result");
        RestApiWrapImpl wrap = new RestApiWrapImpl();
        Map<String, Object> param = new HashMap<>();
        param.put("page_size", 1);
        param.put("filter", "customer LIKE 'W'");
        // With page_size 1, totalCount still counts both W records while the single row is W2.
        Map<String, Object> page = (Map<String, Object>) wrap.query("nc_ops_wrap", param).get("data");
        assertEquals(2, page.get("totalCount"));
        assertEquals("W2", ((List<Map<String, Object>>) page.get("rows")).get(0).get("customer"));
        // Filter rows (no filter text): turned into filter text; a field the form does not have is left out.
        Map<String, Object> rawFilter = Collections.singletonMap("rawFilter", JSON.parseArray("["
                + "{'fieldName': 'amount', 'compareType': '12', 'value': [{'fieldValue': 5}]},"
                + "{'fieldName': 'level', 'compareType': '10', 'value': ['A', 'B']}, {'fieldName': 'nosuch', 'compareType': '10', 'value': [1]}]"));
        // Only W2 passes both filter rows, and the row on nosuch does not cause an error.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) wrap.query("nc_ops_wrap", rawFilter).get("data")).get("rows");
        assertEquals("[W2]", rows.stream().map(r -> r.get("customer")).collect(Collectors.toList()).toString());
        // listConfig and the filter lookups are checked by searching their JSON for a fragment.
        assertTrue(JSON.toJSONString(wrap.listConfig("nc_ops_wrap", param)).contains("\"number\":\"amount\""));
        assertTrue(JSON.toJSONString(wrap.getHeadFieldFilterItem("nc_ops_wrap", Collections.singletonMap("headField", "level")))
                .contains("\"values\":[{\"value\":\"A\"},{\"value\":\"B\"}]"));
        assertTrue(JSON.toJSONString(wrap.getFilterItemLook("nc_ops_wrap", Collections.singletonMap("enumField", "customer")))
                .contains("[{\"value\":\"W1\"},{\"value\":\"W2\"}]"));
        assertTrue(JSON.toJSONString(wrap.getSvgLine()).contains("<svg"));
        Map<String, Object> entryParam = new HashMap<>();
        entryParam.put("appId", "nc_sample_app");
        entryParam.put("formId", "nc_ops_wrap");
        entryParam.put("pkId", saved.getJSONObject(0).getString("id"));
        entryParam.put("pageSize", 2);
        entryParam.put("pageNo", 2);
        entryParam.put("entry", "lines");
        // Round-tripped through JSON so the data reads as plain maps and numbers, whatever types
        // getEntryData returns.
        Map<String, Object> entryPage = JSON.parseObject(JSON.toJSONString(wrap.getEntryData(entryParam).get("data")));
        // Three rows at a page size of 2 leave only s3 on page 2.
        assertEquals(3, entryPage.get("totalCount"));
        assertEquals("[s3]", ((List<Map<String, Object>>) entryPage.get("rows")).stream().map(r -> r.get("sku")).collect(Collectors.toList()).toString());
        entryParam.put("entry", "none");
        // An unknown entry makes the wrapper throw RestApiException instead of returning an error
        // reply.
        assertEquals("分录 none 不存在", assertThrows(RestApiException.class, () -> wrap.getEntryData(entryParam)).getMessage());
    }

    /**
     * Builds a POST for the nc_ops_entry form with the parsed data as the body, runs it through
     * RestApiExecute and casts the response data to RestBaseFilterResult; data may be an array of
     * records or one object.
     */
    @SuppressWarnings("unchecked")
    private static RestBaseFilterResult execute(OperationType type, String data) {
        Map<String, Object> body = Collections.singletonMap("data", JSON.parse(data));
        RestApiRequest<Map<String, Object>> request = new RestApiRequest<>(TestSupport.BASE, "/v2/nc_sample_app/nc_ops_entry", new HashMap<>(), type,
                HttpMethod.POST, ApiVersion.TWO, "nc_sample_app", "nc_ops_entry", body, new HashMap<>(), "");
        return (RestBaseFilterResult) RestApiExecute.execute(request).getResponse().getData();
    }

    /** A multipart upload of the file (none when the name is null) to the app's image or attachment service. */
    private static Reply upload(String service, String fileName, String content) throws Exception {
        // The boundary is b, and the appid part is sent whether or not there is a file.
        StringBuilder body = new StringBuilder("--b\r\nContent-Disposition: form-data; name=\"appid\"\r\n\r\nnc_sample_app\r\n");
        if (fileName != null) {
            body.append("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
                    .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(content).append("\r\n");
        }
        // The closing --b-- ends the body; the body starts with --, not {, so call sends it raw
        // with the multipart header.
        return call(APP + service, body.append("--b--\r\n").toString(), "Content-Type", "multipart/form-data; boundary=b");
    }

    /** A GET (no body), a POST of JSON ("{...}") or of the body as it is, with the headers as name, value pairs. */
    private static Reply call(String path, String body, String... header) throws Exception {
        if (body == null) {
            return TestSupport.get(path);
        }
        // The header pairs go only with the two POST branches; the GET branch sends none.
        return body.startsWith("{") ? TestSupport.post(path, body, header) : TestSupport.send(path, body.getBytes(StandardCharsets.UTF_8), header);
    }
}
