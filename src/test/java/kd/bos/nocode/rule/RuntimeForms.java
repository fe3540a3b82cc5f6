/*
 * Creates, through TestSupport.save, the metadata of four no-code forms that the rule tests open,
 * and gives helpers to open a bill view, store rules and read client actions. save must run before
 * any form is opened; region is saved before customer and customer before order, since each later
 * form references the earlier ones. open builds a NoCodeBillShowParameter and initializes a
 * NoCodeBillView. actions then reads what that view sent to the client, and rule writes the rows
 * that the view's rule container reads when it opens.
 */
package kd.bos.nocode.rule;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.nocode.TestSupport;
import kd.bos.nocode.mvc.NoCodeBillView;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The forms the runtime tests open, saved once through the designer (as its example does), and the
 * host's way of opening a form.
 */
public final class RuntimeForms {

    /** Regions: name. */
    public static final String REGION = "rt_region";

    /** Customers: name (required), price, grade, region (reference). */
    public static final String CUSTOMER = "rt_customer";

    /**
     * Orders: cname, customer (reference), customers (multi reference) listed by table t (amount, sub_t, price_t), x,
     * total (in group g), price, level, region (reference), regions (multi reference, table rr).
     */
    public static final String ORDER = "rt_order";

    /** Notes: title and memo (both required), tag (default "todo"); at most 2 records. */
    public static final String NOTE = "rt_note";

    /**
     * Set once per JVM and never reset; guarded by the class lock in save.
     */
    private static boolean saved;

    private RuntimeForms() {
    }

    /**
     * synchronized plus the flag means concurrent or repeated callers save the forms only once;
     * the flag is set before the saves run, so a save that throws is not retried.
     */
    public static synchronized void save() {
        if (saved) {
            return;
        }
        saved = true;
        // Single-quoted JSON is accepted by fastjson's parser; each form has a layout (formmeta)
        // and a field model (entitymeta).
        TestSupport.save(JSON.parseObject("{"
                + "'model': {'id': 'rt_region', 'name': '区域', 'modelType': 'BillFormModel', 'bizappid': 'rt_app'},"
                + "'formmeta': {'Items': [" + ap("name", "名称") + "]},"
                + "'entitymeta': {'Items': [{'_Type_': 'NoCodeTextField', 'Id': 'name', 'Key': 'name', 'Name': '名称'}]}}"));
        TestSupport.save(JSON.parseObject("{"
                + "'model': {'id': 'rt_customer', 'name': '客户', 'modelType': 'BillFormModel', 'bizappid': 'rt_app'},"
                + "'formmeta': {'Items': [" + ap("name", "名称") + "," + ap("price", "单价") + "," + ap("grade", "等级") + "," + ap("region", "区域") + "]},"
                + "'entitymeta': {'Items': ["
                + "{'_Type_': 'NoCodeTextField', 'Id': 'name', 'Key': 'name', 'Name': '名称', 'MustInput': true},"
                + "{'_Type_': 'NoCodeDecimalField', 'Id': 'price', 'Key': 'price', 'Name': '单价'},"
                + "{'_Type_': 'NoCodeTextField', 'Id': 'grade', 'Key': 'grade', 'Name': '等级'},"
                + "{'_Type_': 'NoCodeRefBillField', 'Id': 'region', 'Key': 'region', 'Name': '区域', 'BillEntityId': 'rt_region', 'BillEntityIdEx': 'rt_region', 'PropsDisplay': 'name'}]}}"));
        // total is laid out inside group container g through ParentId, not by ap. customers shows
        // as table t (ShowType 2), whose fields amount, sub_t and price_t have ParentId t. regions
        // has no ShowType and lists through table rr.
        TestSupport.save(JSON.parseObject("{"
                + "'model': {'id': 'rt_order', 'name': '订单', 'modelType': 'BillFormModel', 'bizappid': 'rt_app'},"
                + "'formmeta': {'Items': [" + ap("cname", "客户名") + "," + ap("customer", "客户") + "," + ap("customers", "客户们") + ","
                + ap("x", "系数") + ",{'_Type_': 'NoCodeGroupContainerAp', 'Id': 'g', 'Key': 'g', 'Name': '分组'},"
                + "{'_Type_': 'NoCodeFieldAp', 'Id': 'total', 'Key': 'total', 'Name': '合计', 'FieldId': 'total', 'ParentId': 'g'}," + ap("price", "单价") + "," + ap("level", "级别") + ","
                + ap("region", "区域") + "," + ap("regions", "区域们") + "]},"
                + "'entitymeta': {'Items': ["
                + "{'_Type_': 'NoCodeTextField', 'Id': 'cname', 'Key': 'cname', 'Name': '客户名'},"
                + "{'_Type_': 'NoCodeRefBillField', 'Id': 'customer', 'Key': 'customer', 'Name': '客户', 'BillEntityId': 'rt_customer', 'BillEntityIdEx': 'rt_customer', 'PropsDisplay': 'name'},"
                + "{'_Type_': 'NoCodeMulRefBillField', 'Id': 'customers', 'Key': 'customers', 'Name': '客户们', 'BillEntityId': 'rt_customer', 'BillEntityIdEx': 'rt_customer', 'PropsDisplay': 'name', 'ShowType': '2', 'RefTableId': 't', 'DataRange': {'Min': '1', 'Max': '10'}},"
                + "{'_Type_': 'NoCodeRefBillTable', 'Id': 't', 'Key': 't', 'Name': '客户表', 'RefBillId': 'customers'},"
                + "{'_Type_': 'NoCodeDecimalField', 'Id': 'amount', 'Key': 'amount', 'Name': '数量', 'ParentId': 't'},"
                + "{'_Type_': 'NoCodeDecimalField', 'Id': 'sub_t', 'Key': 'sub_t', 'Name': '小计', 'ParentId': 't'},"
                + "{'_Type_': 'NoCodeDecimalField', 'Id': 'price_t', 'Key': 'price_t', 'Name': '客户单价', 'ParentId': 't'},"
                + "{'_Type_': 'NoCodeDecimalField', 'Id': 'x', 'Key': 'x', 'Name': '系数'},"
                + "{'_Type_': 'NoCodeDecimalField', 'Id': 'total', 'Key': 'total', 'Name': '合计'},"
                + "{'_Type_': 'NoCodeDecimalField', 'Id': 'price', 'Key': 'price', 'Name': '单价'},"
                + "{'_Type_': 'NoCodeTextField', 'Id': 'level', 'Key': 'level', 'Name': '级别'},"
                + "{'_Type_': 'NoCodeRefBillField', 'Id': 'region', 'Key': 'region', 'Name': '区域', 'BillEntityId': 'rt_region', 'BillEntityIdEx': 'rt_region', 'PropsDisplay': 'name'},"
                + "{'_Type_': 'NoCodeMulRefBillField', 'Id': 'regions', 'Key': 'regions', 'Name': '区域们', 'BillEntityId': 'rt_region', 'BillEntityIdEx': 'rt_region', 'PropsDisplay': 'name', 'RefTableId': 'rr', 'DataRange': {'Min': '0', 'Max': '10'}},"
                + "{'_Type_': 'NoCodeRefBillTable', 'Id': 'rr', 'Key': 'rr', 'Name': '区域表', 'RefBillId': 'regions'}]}}"));
        // The note form adds a default value on tag and a record limit of 2 under setting.
        TestSupport.save(JSON.parseObject("{"
                + "'model': {'id': 'rt_note', 'name': '便签', 'modelType': 'BillFormModel', 'bizappid': 'rt_app'},"
                + "'formmeta': {'Items': [" + ap("title", "标题") + "," + ap("memo", "备注") + "," + ap("tag", "标签") + "]},"
                + "'entitymeta': {'Items': ["
                + "{'_Type_': 'NoCodeTextField', 'Id': 'title', 'Key': 'title', 'Name': '标题', 'MustInput': true},"
                + "{'_Type_': 'NoCodeTextField', 'Id': 'memo', 'Key': 'memo', 'Name': '备注', 'MustInput': true},"
                + "{'_Type_': 'NoCodeTextField', 'Id': 'tag', 'Key': 'tag', 'Name': '标签', 'NoCodeDefValue': 'todo'}]},"
                + "'setting': {'maxRecordCount': 2}}"));
    }

    /**
     * Builds one layout item whose Id, Key and FieldId are all the field key; key and name are
     * placed into the JSON text as they are.
     */
    private static String ap(String key, String name) {
        return "{'_Type_': 'NoCodeFieldAp', 'Id': '" + key + "', 'Key': '" + key + "', 'Name': '" + name + "', 'FieldId': '" + key + "'}";
    }

    /** Opens the form as the host does: a new record, or the saved record pk in edit status. */
    public static NoCodeBillView open(String formId, Object pk) {
        // A null parent opens the form on its own, as a host does.
        return open(formId, pk, null);
    }

    /** Opens the form inside the parent view (a workflow task's bill container, say). */
    public static NoCodeBillView open(String formId, Object pk, IFormView parent) {
        NoCodeBillShowParameter parameter = new NoCodeBillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        // A null pk means a new record (ADDNEW); any other pk opens that record in EDIT.
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        NoCodeBillView view = new NoCodeBillView();
        view.initialize(parameter, parent);
        return view;
    }

    /** The client actions named so, in order. */
    public static List<Object> actions(IFormView view, String name) {
        // The proxy keeps every action sent since the view opened, so tests read the last entry
        // for the latest change.
        List<Map<String, Object>> all = ((IClientViewProxy) view.getService(IClientViewProxy.class)).getActionResult();
        // Each action is a map with the name under "a" and the payload under "p"; only payloads
        // are returned, in send order.
        return all.stream().filter(a -> name.equals(a.get("a"))).map(a -> a.get("p")).collect(Collectors.toList());
    }

    /** One control state as setControlState sends it. */
    public static Map<String, Object> state(String key, String value) {
        // Compared with the payload entries by map equality, so key and value must match exactly.
        return Maps.of("k", key, "v", value);
    }

    /** Stores a rule row of bos_nocode_rule for the form. */
    public static void rule(String formId, String ruleType, String expression, String depFldKeys, String trueAction, String affectFldKeys) {
        // ruletype "0" pairs a condition expression with trueaction states; "1" holds a value
        // expression and no trueaction. depfldkeys and affectfldkeys are comma-separated field
        // keys, "t.amount" for a table field.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        rule.set("formid", formId);
        rule.set("ruletype", ruleType);
        rule.set("expression", expression);
        rule.set("depfldkeys", depFldKeys);
        rule.set("trueaction", trueAction);
        rule.set("affectfldkeys", affectFldKeys);
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }
}
