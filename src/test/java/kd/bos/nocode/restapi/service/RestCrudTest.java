/*
 * Drives the REST services over HTTP. Each test saves a sample form under its own form id through
 * TestSupport.saveSample, sends JSON through the get and post helpers, and checks the parsed
 * reply's data, message or errorCode. Some tests also check the database through
 * BusinessDataServiceHelper. Because each test uses its own form id, records from one test never
 * enter another's counts. Error cases are matched on the exact message text, so any change of
 * wording breaks these tests. treeQuery and systemForms also load and resave designer metadata
 * through NoCodeDesignerData, to add a parent field or to clear the cached list config.
 */
package kd.bos.nocode.restapi.service;

import static kd.bos.nocode.TestSupport.saveSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.TestSupport;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * The REST services through the servlet in a real Jetty (TestSupport), on forms saved through the
 * designer's save path (its example, on the sample content).
 */
class RestCrudTest {

    /**
     * Path prefix of the sample app's services; appending a form id gives that form's save and
     * list URL.
     */
    private static final String APP = "/v2/nc_sample_app/";

    /** New records and an update; a bad value, an unknown field or id is its record's error; [] refused. */
    @Test
    void save() throws Exception {
        saveSample("nc_rest_save");
        // The bodies use single quotes, which fastjson accepts; the second record has a
        // non-numeric amount, so only the first is saved.
        JSONObject saved = post(APP + "nc_rest_save",
                "{'data':[{'customer':'ACME','amount':12.5,'level':'A'},{'customer':'Beta','amount':'x'}]}");
        // Errors are reported per record with its 1-based position, here the second.
        assertEquals("第2条表单记录：字段 amount 的值 x 不正确", saved.getString("message"));
        JSONArray items = saved.getJSONObject("data").getJSONArray("result");
        long id = items.getJSONObject(0).getLongValue("id");
        // The failing record gets no id, while the first record of the same batch still does.
        assertNull(items.getJSONObject(1).get("id"));

        // An object instead of an array holds one record; carrying an id makes it an update, and
        // only amount is sent.
        JSONObject updated = post(APP + "nc_rest_save", "{'data':{'id':" + id + ",'amount':20}}");
        assertEquals("0", updated.getString("errorCode"));
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "nc_rest_save");
        // customer was not in the update, so its saved value stays: an update changes only the
        // fields sent.
        assertEquals("ACME", record.getString("customer"));
        assertEquals(20, record.getBigDecimal("amount").intValue());

        // The id 5 is expected not to belong to any saved record.
        assertEquals("第1条表单记录：id 为 5 的记录不存在",
                post(APP + "nc_rest_save", "{'data':{'id':5,'customer':'x'}}").getString("message"));
        assertEquals("第1条表单记录：字段 nosuch 不存在", post(APP + "nc_rest_save", "{'data':{'nosuch':1}}").getString("message"));
        // An empty array is refused for the whole request rather than per record.
        assertEquals("请求参数 data 数据为空", post(APP + "nc_rest_save", "{'data':[]}").getString("message"));
    }

    /** Pages in the order asked, filtered, searched, with the fields selected; page_size 0 and 10001 refused. */
    @Test
    void listQuery() throws Exception {
        saveSample("nc_rest_list");
        post(APP + "nc_rest_list", "{'data':[{'customer':'A1','amount':1},{'customer':'A2','amount':2},{'customer':'B1','amount':3}]}");
        // Amounts 1, 2 and 3 in ascending order, two per page, leave only B1 on page 2, while
        // totalCount still counts all 3.
        JSONObject page = get(APP + "nc_rest_list?page_size=2&page_no=2&order_by=amount").getJSONObject("data");
        assertEquals(3, page.getIntValue("totalCount"));
        assertEquals(2, page.getIntValue("pageNo"));
        assertEquals("B1", page.getJSONArray("rows").getJSONObject(0).getString("customer"));
        assertEquals(1, page.getJSONArray("rows").size());

        // Without parameters the page size is 20, and B1, saved last, comes first.
        JSONObject newest = get(APP + "nc_rest_list").getJSONObject("data");
        assertEquals(20, newest.getIntValue("pageSize"));
        assertEquals("B1", newest.getJSONArray("rows").getJSONObject(0).getString("customer"));

        // AND binds tighter than OR: A2 passes the LIKE and amount 2 GT 1, B1 passes the EQ, and
        // A1 fails because amount 1 is not GT 1.
        String filter = URLEncoder.encode("customer LIKE 'A' AND amount GT 1 OR customer EQ 'B1'", "UTF-8");
        // select=customer limits each row to that one field, which is why whole rows compare as
        // JSON text.
        JSONArray rows = get(APP + "nc_rest_list?select=customer&order_by=customer&filter=" + filter).getJSONObject("data").getJSONArray("rows");
        assertEquals("[{\"customer\":\"A2\"},{\"customer\":\"B1\"}]", rows.toJSONString());
        // search=A matches A1 and A2 but not B1.
        assertEquals("[{\"customer\":\"A1\"},{\"customer\":\"A2\"}]",
                get(APP + "nc_rest_list?select=customer&order_by=customer&search=A").getJSONObject("data").getJSONArray("rows").toJSONString());

        // page_size must lie in 1 to 10000; 0 and 10001 are the values just outside each end.
        JSONObject refused = get(APP + "nc_rest_list?page_size=0");
        // A refusal carries status false and the message in place of data.
        assertEquals(Boolean.FALSE, refused.getBoolean("status"));
        assertEquals("页大小page_size的取值范围是[1, 10000]的正整数", refused.getString("message"));
        assertEquals("页大小page_size的取值范围是[1, 10000]的正整数", get(APP + "nc_rest_list?page_size=10001").getString("message"));
        assertEquals("过滤条件中的字段 nosuch 不存在", get(APP + "nc_rest_list?filter=nosuch%20EQ%201").getString("message"));
        assertEquals("排序条件 “amount up” 不正确", get(APP + "nc_rest_list?order_by=amount%20up").getString("message"));
        // An unknown form id after the app prefix gives the form-not-found message.
        assertEquals("表单不存在", get(APP + "nc_rest_nosuch").getString("message"));
    }

    /** The filter text the queries rest on: AND before OR, brackets, terms side by side, IN, LIKE, null; slips refused. */
    @Test
    void filterText() throws Exception {
        saveSample("nc_rest_filter");
        // Three records: it's (amount 1, level A), B1 (2, B) and C1 (-2, no level); the quote in
        // it's tests escaping in the LIKE below.
        post(APP + "nc_rest_filter", "{'data':[{'customer':\"it's\",'amount':1,'level':'A'},{'customer':'B1','amount':2,'level':'B'},"
                + "{'customer':'C1','amount':-2}]}");
        // Read as level A OR (amount GT 1 AND level B), which matches both; read with OR first it
        // would keep only B1.
        assertEquals("[it's, B1]", customers("level EQ 'A' OR amount GT 1 AND level EQ 'B'"));
        // Two terms side by side with no operator between them are joined as AND, and lowercase eq
        // is accepted: (A or B) with amount not 1 leaves B1.
        assertEquals("[B1]", customers("(level EQ 'A' OR level eq 'B') amount NE 1"));
        assertEquals("[it's]", customers("level IN ('A', 'B') AND level NOT IN ('B')"));
        // 't''s' is the quote-escaped t's and matches it's; NOT LIKE 'B%' rules out B1.
        assertEquals("[it's]", customers("customer LIKE 't''s' AND customer NOT LIKE 'B%'"));
        // EQ null matches the record with no level, and -1.5 parses as a negative decimal, so C1
        // with amount -2 passes.
        assertEquals("[C1]", customers("level EQ null AND amount LT -1.5"));
        assertEquals("[it's, B1]", customers("level IS NOT NULL"));
        // Each malformed text is echoed after the format-error prefix: a missing value, an unknown
        // operator, an unclosed quote, an unclosed bracket, a trailing OR and an IN list missing
        // its comma.
        for (String bad : new String[]{"level EQ", "level XX 1", "level EQ 'A", "(level EQ 'A'", "level EQ 'A' OR", "level IN ('A' 'B')"}) {
            assertEquals("过滤条件格式不正确：" + bad, get(APP + "nc_rest_filter?filter=" + URLEncoder.encode(bad, "UTF-8")).getString("message"));
        }
    }

    /**
     * Returns the matching customers ordered by amount, in a list's toString form such as [it's,
     * B1].
     */
    private static String customers(String filter) throws Exception {
        JSONArray rows = get(APP + "nc_rest_filter?order_by=amount&filter=" + URLEncoder.encode(filter, "UTF-8"))
                .getJSONObject("data").getJSONArray("rows");
        return rows.stream().map(r -> ((JSONObject) r).getString("customer")).collect(Collectors.toList()).toString();
    }

    /** One record by its id in the path, and by a filter in a POST body. */
    @Test
    void queryOne() throws Exception {
        saveSample("nc_rest_one");
        JSONArray items = post(APP + "nc_rest_one", "{'data':[{'customer':'C1'},{'customer':'C2'}]}").getJSONObject("data").getJSONArray("result");
        long id = items.getJSONObject(1).getLongValue("id");
        // An id after the form in the path gives a page holding just that record, with totalCount
        // 1 and the id in the row.
        JSONObject one = get(APP + "nc_rest_one/" + id).getJSONObject("data");
        assertEquals(1, one.getIntValue("totalCount"));
        assertEquals("C2", one.getJSONArray("rows").getJSONObject(0).getString("customer"));
        assertEquals(id, one.getJSONArray("rows").getJSONObject(0).getLongValue("id"));
        // A POST with only a filter and no data is answered as a query, not a save.
        JSONObject byFilter = post(APP + "nc_rest_one", "{'filter':\"customer EQ 'C1'\"}").getJSONObject("data");
        assertEquals("C1", byFilter.getJSONArray("rows").getJSONObject(0).getString("customer"));
        // An unknown numeric id gives an empty page rather than an error; only a non-numeric id is
        // refused.
        assertEquals(0, get(APP + "nc_rest_one/1").getJSONObject("data").getIntValue("totalCount"));
        assertEquals("记录 id “abc” 不正确", get(APP + "nc_rest_one/abc").getString("message"));
    }

    /** Records under the record their parent field names, down tree_deep levels. */
    @Test
    @SuppressWarnings("unchecked")
    void treeQuery() throws Exception {
        String formId = saveSample("nc_rest_tree");
        // The designer content is loaded again to add a reference field, parent, pointing at this
        // same form, so a record can name another record as its parent.
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId);
        ((List<Object>) ((Map<String, Object>) content.get("entitymeta")).get("Items")).add(JSON.parseObject("{'_Type_':"
                + " 'NoCodeRefBillField', 'Id': 'parent', 'Key': 'parent', 'Name': '上级', 'ParentId': '" + formId + "',"
                + " 'BillEntityId': 'nc_rest_tree', 'BillEntityIdEx': 'nc_rest_tree', 'PropsDisplay': 'customer'}"));
        assertEquals(Boolean.TRUE, new NoCodeDesignerData().save(content).get("success"));
        // The parent is sent under parent_id, the field key parent with _id appended.
        long root = post(APP + "nc_rest_tree", "{'data':{'customer':'root'}}").getJSONObject("data").getJSONArray("result").getJSONObject(0).getLongValue("id");
        long child = post(APP + "nc_rest_tree", "{'data':{'customer':'child','parent_id':" + root + "}}").getJSONObject("data")
                .getJSONArray("result").getJSONObject(0).getLongValue("id");
        post(APP + "nc_rest_tree", "{'data':{'customer':'grandchild','parent_id':" + child + "}}");

        // Only the root is a top-level row; tree_deep=1 attaches one level, so child is present
        // but carries no children key.
        JSONArray tree = get(APP + "nc_rest_tree/tree?tree_deep=1").getJSONObject("data").getJSONArray("rows");
        assertEquals(1, tree.size());
        JSONObject childNode = tree.getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals("child", childNode.getString("customer"));
        assertFalse(childNode.containsKey("children"));
        // A depth of -1 has no limit and reaches grandchild two levels down.
        JSONArray all = get(APP + "nc_rest_tree/tree?tree_deep=-1").getJSONObject("data").getJSONArray("rows");
        assertEquals("grandchild", all.getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children")
                .getJSONObject(0).getString("customer"));
        // Without tree_deep no children are attached, the same as depth 0.
        assertFalse(get(APP + "nc_rest_tree/tree").getJSONObject("data").getJSONArray("rows").getJSONObject(0).containsKey("children"));
        // Any depth below -1 is refused.
        assertEquals("树深度treeDeep必须是大于等于-1的整数", get(APP + "nc_rest_tree/tree?tree_deep=-2").getString("message"));
    }

    /** Delete by id in the path, by ids (a missing one reported), by filter; a request naming none refused. */
    @Test
    void delete() throws Exception {
        saveSample("nc_rest_delete");
        JSONArray items = post(APP + "nc_rest_delete", "{'data':[{'customer':'D1'},{'customer':'D2'},{'customer':'D3'}]}")
                .getJSONObject("data").getJSONArray("result");
        long d1 = items.getJSONObject(0).getLongValue("id");
        long d2 = items.getJSONObject(1).getLongValue("id");
        // Deleting by the id in the path takes an empty JSON body and answers errorCode 0.
        assertEquals("0", post(APP + "nc_rest_delete/delete/" + d1, "{}").getString("errorCode"));
        assertNull(BusinessDataServiceHelper.loadSingle(d1, "nc_rest_delete"));

        // d2 is deleted even though the second id, 99, does not exist; the missing one is reported
        // by its position.
        JSONObject byIds = post(APP + "nc_rest_delete/delete", "{'ids':[" + d2 + ", 99]}");
        assertEquals("第2条表单记录：id 为 99 的记录不存在", byIds.getString("message"));
        assertNull(BusinessDataServiceHelper.loadSingle(d2, "nc_rest_delete"));

        assertEquals("0", post(APP + "nc_rest_delete/delete", "{'filter':\"customer EQ 'D3'\"}").getString("errorCode"));
        // D3 is removed by the filter, so none of the three records remains.
        assertEquals(0, get(APP + "nc_rest_delete").getJSONObject("data").getIntValue("totalCount"));
        // d1 is already gone, so deleting it again by path finds nothing.
        assertEquals("没有符合条件的记录", post(APP + "nc_rest_delete/delete/" + d1, "{}").getString("message"));
        assertEquals("请指定要删除的记录：filter 或 ids", post(APP + "nc_rest_delete/delete", "{}").getString("message"));
    }

    /** A form's list configuration (cached until the form is saved again), the line icons, filter items and values. */
    @Test
    void systemForms() throws Exception {
        String formId = saveSample("nc_rest_sys");
        // Cache key of this form's list config; the test reads the cache directly to see the key
        // set by a query and cleared by a save.
        String cacheKey = "nocode:listItemConfig:" + formId;
        JSONObject config = get("/v2/nocode_sys/common/list_config/common/query?formid=nc_rest_sys").getJSONObject("data")
                .getJSONArray("rows").getJSONObject(0);
        // Index 1 is the second list column, expected to be amount in the sample form.
        JSONObject amount = config.getJSONArray("listItemConfig").getJSONObject(1);
        assertEquals("amount", amount.getString("number"));
        assertEquals("nocodedecimalfield", amount.getString("type"));
        assertEquals("0", config.getJSONArray("listTreeConfig").getJSONObject(1).getString("parent"));
        assertNotNull(NoCodeCacheService.getInstance().get(cacheKey));
        // Saving the unchanged designer content must clear the cached config; the save result is
        // shown if it fails.
        Map<String, Object> saved = new NoCodeDesignerData().save(MetadataDao.loadDesignerMetadata(formId));
        assertEquals(Boolean.TRUE, saved.get("success"), JSON.toJSONString(saved));
        assertNull(NoCodeCacheService.getInstance().get(cacheKey));
        // Field controls' statuses are the form rules' codes: a read-only (3) field is listed, a hidden (4) one not.
        Map<String, Object> sample = TestSupport.sample("nc_rest_status");
        // The assertion below expects items 1 and 2 of the form layout to be the amount and
        // orderdate controls.
        List<Map<String, Object>> aps = (List<Map<String, Object>>) ((Map<String, Object>) sample.get("formmeta")).get("Items");
        aps.get(1).put("Status", "3");
        aps.get(2).put("Status", "4");
        TestSupport.save(sample);
        List<String> columns = get("/v2/nocode_sys/common/list_config/common/query?formid=nc_rest_status").getJSONObject("data")
                .getJSONArray("rows").getJSONObject(0).getJSONArray("listItemConfig").stream()
                .map(i -> ((JSONObject) i).getString("number")).collect(Collectors.toList());
        assertTrue(columns.contains("amount") && !columns.contains("orderdate"), columns.toString());

        // svgs/line answers the SVG under row.form; any other name after svgs is refused, with the
        // path in the message.
        assertTrue(get("/v2/nocode_sys/common/svgs/line").getJSONObject("data").getJSONObject("row").getString("form").startsWith("<svg"));
        assertEquals("不支持请求地址 /v2/nocode_sys/common/svgs/nosuch", get("/v2/nocode_sys/common/svgs/nosuch").getString("message"));
        String filterConfig = "/v2/nocode_sys/bos_nocode_filterconfig?formid=nc_rest_sys";
        assertEquals("customer", get(filterConfig).getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("number"));
        post(APP + "nc_rest_sys", "{'data':[{'customer':'F1','level':'A'},{'customer':'F2','level':'B'},{'customer':'F3','level':'A'}]}");
        // head_field lists the distinct values of that field among saved records: A occurs twice
        // but is listed once.
        JSONObject level = get(filterConfig + "&head_field=level").getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("[{\"value\":\"A\"},{\"value\":\"B\"}]", level.getJSONArray("values").toJSONString());
        // Enum values of customer restricted by a filter row on level with value A: F1 and F3
        // pass, F2 with level B does not.
        assertEquals("[{\"value\":\"F1\"},{\"value\":\"F3\"}]", post("/v2/nocode_sys/bos_nocode_filterconfig?getEnumData=true&enumField=customer",
                "{'data':{'formid':'nc_rest_sys','filterrows':[{'fieldName':'level','compareType':'10','value':['A']}]}}")
                .getJSONObject("data").getJSONArray("rows").toJSONString());
    }

    /**
     * Sends a GET through the test server and parses the reply body as JSON.
     */
    private static JSONObject get(String path) throws Exception {
        return TestSupport.get(path).json();
    }

    /**
     * Sends the body as a JSON POST through the test server and parses the reply as JSON.
     */
    private static JSONObject post(String path, String body) throws Exception {
        return TestSupport.post(path, body).json();
    }
}
