/*
 * Drives the form rules stored as bos_nocode_rule rows through real no-code bill views on the
 * rt_order form. Each rule's kind is shown in its expression: ruletype "0" holds a condition with
 * control-state actions, and "1" holds a formula, query or relation that writes the affected
 * fields. The forms and three records are created once for the class. Each test then stores its
 * own rules before it opens a view, because the rules are read when the view opens, and @AfterEach
 * deletes them. Outcomes are read from field values or from the client actions recorded by the
 * view's proxy.
 */
package kd.bos.nocode.rule;

import static kd.bos.nocode.rule.RuntimeForms.ORDER;
import static kd.bos.nocode.rule.RuntimeForms.actions;
import static kd.bos.nocode.rule.RuntimeForms.open;
import static kd.bos.nocode.rule.RuntimeForms.rule;
import static kd.bos.nocode.rule.RuntimeForms.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.IPageCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.nocode.mvc.NoCodeBillView;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The rules of bos_nocode_rule run by NoCodeFormRuleContainer when a host opens a NoCodeBillView
 * and sets values.
 */
class NoCodeRuleTest {

    /**
     * Primary keys of the region NORTH and of the customers ACME (no region) and BETA (in NORTH),
     * shared by every test.
     */
    private static Object north;
    private static Object acme;
    private static Object beta;

    @BeforeAll
    static void forms() {
        // Saves the form metadata once per JVM, so other test classes calling it too are harmless.
        RuntimeForms.save();
        DynamicObject region = BusinessDataServiceHelper.newDynamicObject(RuntimeForms.REGION);
        region.set("name", "NORTH");
        SaveServiceHelper.save(new DynamicObject[]{region});
        north = region.getPkValue();
        // ACME has price 100, grade A and no region; BETA has price 50, grade B and the region
        // NORTH; the relation and reference-table tests depend on these numbers.
        acme = customer("ACME", "100", "A", null);
        beta = customer("BETA", "50", "B", north);
    }

    private static Object customer(String name, String price, String grade, Object region) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject(RuntimeForms.CUSTOMER);
        c.set("name", name);
        c.set("price", new BigDecimal(price));
        c.set("grade", grade);
        c.set("region", region);
        SaveServiceHelper.save(new DynamicObject[]{c});
        return c.getPkValue();
    }

    /**
     * Only the rules are removed; the customers, region and forms stay for the next test.
     */
    @AfterEach
    void dropRules() {
        DeleteServiceHelper.delete("bos_nocode_rule", new QFilter[]{new QFilter("formid", "=", ORDER)});
    }

    /**
     * compareTo ignores scale, so "16" matches 16.00; the actual value is the failure message, and
     * a non-BigDecimal fails with ClassCastException.
     */
    private static void assertNumber(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    @Test
    void formRuleHidesLocksAndRequiresWhenItsConditionHolds() {
        // compareType 502 with an empty value list is the condition the test treats as always
        // true; it disables cname (state "2") on open.
        rule(ORDER, "0", "[{\"fieldName\":\"id\",\"compareType\":\"502\",\"value\":[]}]", "id",
                "[{\"actionType\":\"2\",\"fieldName\":\"cname\"}]", "cname");
        // compareType 12 against 10 on x; actionType 3 locks total and 5 requires level, as the
        // save and the host part below show.
        rule(ORDER, "0", "[{\"fieldName\":\"x\",\"compareType\":\"12\",\"value\":[{\"fieldValue\":\"10\"}]}]", "x",
                "[{\"actionType\":4,\"fieldName\":[\"price\"]},{\"actionType\":3,\"fieldName\":[\"total\"]},"
                        + "{\"actionType\":5,\"fieldName\":[\"level\"]}]", "price,total,level");
        NoCodeBillView view = open(ORDER, null);
        // Opening raises the initialized rules: the always-true one disables cname.
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.singletonList(state("cname", "2"))),
                actions(view, "setControlState"));

        // x=5 does not pass the condition, so no new setControlState is sent and the count stays
        // at the 2 from opening.
        view.getModel().setValue("x", 5);
        assertEquals(2, actions(view, "setControlState").size());
        // x=20 passes, and the last action carries all three states in the order the rule lists
        // them.
        view.getModel().setValue("x", 20);
        List<Object> states = actions(view, "setControlState");
        assertEquals(Arrays.asList(state("price", "4"), state("total", "3"), state("level", "5")), states.get(states.size() - 1));

        // The field the rule made required stops the save.
        assertFalse(view.invokeOperation("save", OperateOption.create()).isSuccess());
        // The save fails on level, which only the rule made required.
        assertEquals("[“级别”为必填项。]", actions(view, "showErrorNotification").toString());

        // A change of a multi reference shown as a table raises the rules that depend on the table.
        rule(ORDER, "0", "[{\"fieldName\":\"id\",\"compareType\":\"502\",\"value\":[]}]", "t",
                "[{\"actionType\":4,\"fieldName\":[\"cname\"]}]", "cname");
        // customers is shown as table t (ShowType 2, RefTableId t), so setting it counts as a
        // change of t and fires the rule stored just above.
        view.getModel().setValue("customers", String.valueOf(acme));
        states = actions(view, "setControlState");
        assertEquals(Collections.singletonList(state("cname", "4")), states.get(states.size() - 1));

        // A host's own bill view holding the rule container: total, locked above, is shown again
        // although its group g has no state cached.
        rule(ORDER, "0", "[{\"fieldName\":\"x\",\"compareType\":\"12\",\"value\":[{\"fieldValue\":\"30\"}]}]", "x",
                "[{\"actionType\":1,\"fieldName\":[\"total\"]}]", "total");
        // A plain BillView gets the no-code rules only because initiService registers
        // NoCodeFormRuleContainer as its RuleContainer service.
        BillView host = new BillView() {
            @Override
            protected void initiService() {
                super.initiService();
                addService(RuleContainer.class, new NoCodeFormRuleContainer(this));
            }
        };
        NoCodeBillShowParameter parameter = new NoCodeBillShowParameter();
        parameter.setFormId(ORDER);
        parameter.setStatus(OperationStatus.ADDNEW);
        host.initialize(parameter);
        // x=20 fires the lock on total from the threshold-10 rule; x=40 then passes the threshold
        // of 30 as well, and the last state sent shows total again.
        host.getModel().setValue("x", 20);
        host.getModel().setValue("x", 40);
        states = actions(host, "setControlState");
        assertEquals(Collections.singletonList(state("total", "1")), states.get(states.size() - 1));
    }

    /** A head formula over the table and a head field, a table formula row by row. */
    @Test
    void formulasComputeTheHeadAndEachRow() {
        // The head formula sums t.amount and multiplies by x; the row formula writes amount*x into
        // each row's sub_t.
        rule(ORDER, "1", "{\"valueType\":1,\"value\":\"sum(t.amount)*x\"}", "t.amount,x", null, "total");
        rule(ORDER, "1", "{\"valueType\":1,\"value\":\"t.amount*x\"}", "t.amount,x", null, "t.sub_t");
        IDataModel model = open(ORDER, null).getModel();
        DynamicObjectCollection rows = model.getEntryEntity("t");
        rows.addNew().set("amount", new BigDecimal("5"));
        rows.addNew().set("amount", new BigDecimal("3"));
        // The third row has no amount; it adds nothing, so with x=2 the total is (5+3)*2=16.
        rows.addNew();
        // Setting x, a dependency of both rules, is what triggers the computation; filling the
        // rows alone is not checked.
        model.setValue("x", 2);
        assertNumber("16", model.getValue("total"));
        // Row by row: 5*2=10 and 3*2=6.
        assertNumber("10", model.getValue("sub_t", 0));
        assertNumber("6", model.getValue("sub_t", 1));
    }

    @Test
    void queryFormRuleCarriesTheFoundRecordsValues() {
        // valueType 2 queries rt_customer for the name matching ${model.cname}; price is copied
        // across, and currentRecord puts the found record itself into customer.
        rule(ORDER, "1", "{\"valueType\":2,\"value\":{\"formId\":\"rt_customer\",\"filterInfos\":[{\"fieldName\":\"name\","
                + "\"compareType\":\"10\",\"value\":[{\"fieldValue\":\"${model.cname}\"}]}],\"result\":["
                + "{\"sourceField\":\"price\",\"targetField\":\"price\"},{\"sourceField\":\"currentRecord\",\"targetField\":\"customer\"}]}}",
                "cname", null, "price,customer");
        IDataModel model = open(ORDER, null).getModel();
        model.setValue("cname", "ACME");
        assertNumber("100", model.getValue("price"));
        assertEquals(acme, ((DynamicObject) model.getValue("customer")).getPkValue());
        // No record found: nothing is carried over.
        model.setValue("cname", "NOBODY");
        assertNumber("100", model.getValue("price"));
    }

    /** Relation rules: single fills and clears from the referenced record, multi fills the multi reference; also over two hops. */
    @Test
    void relationRulesFillFromTheReferencedRecord() {
        // valueType 3 reads from the record referenced by customer; a source may be a path
        // (customer.price) or a bare key (grade).
        rule(ORDER, "1", "{\"valueType\":3,\"value\":{\"relationFormId\":\"customer\",\"result\":["
                + "{\"sourceField\":\"customer.price\",\"targetField\":\"price\"},{\"sourceField\":\"grade\",\"targetField\":\"level\"}]}}",
                "customer", null, "price,level");
        // With multi "1" the referenced record fills the multi reference customers.
        rule(ORDER, "1", "{\"valueType\":3,\"value\":{\"relationFormId\":\"customer\",\"multi\":\"1\",\"result\":["
                + "{\"targetField\":\"customers\"}]}}", "customer", null, "customers");
        // Two hops: the region of the customer.
        rule(ORDER, "1", "{\"valueType\":3,\"value\":{\"relationFormId\":\"customer.region\",\"result\":["
                + "{\"sourceField\":\"currentRecord\",\"targetField\":\"region\"},{\"sourceField\":\"customer.region.name\",\"targetField\":\"cname\"}]}}",
                "customer", null, "region,cname");
        // Two hops: the customer's region goes into the multi reference regions.
        rule(ORDER, "1", "{\"valueType\":3,\"value\":{\"relationFormId\":\"customer.region\",\"multi\":\"1\",\"result\":["
                + "{\"targetField\":\"regions\"}]}}", "customer", null, "regions");
        IDataModel model = open(ORDER, null).getModel();
        model.setValue("customer", acme);
        assertNumber("100", model.getValue("price"));
        assertEquals("A", model.getValue("level"));
        // getOriginalValue turns the multi reference back into its pk string, here ACME's pk
        // alone.
        assertEquals(String.valueOf(acme), String.valueOf(NcEntityTypeUtil.getOriginalValue(model.getValue("customers"))));
        model.setValue("customer", beta);
        assertEquals(north, ((DynamicObject) model.getValue("region")).getPkValue());
        assertEquals("NORTH", model.getValue("cname"));
        // The multi reference reads back as the region's pk in string form.
        assertEquals(String.valueOf(north), model.getValue("regions"));
        // A customer without a region clears the two-hop targets, as an empty customer does.
        model.setValue("customer", acme);
        assertNull(model.getValue("region"));
        assertNull(model.getValue("cname"));
        assertNull(model.getValue("regions"));
        model.setValue("customer", beta);
        // An empty customer clears both the one-hop targets (price, level) and the two-hop ones.
        model.setValue("customer", null);
        assertNull(model.getValue("price"));
        assertNull(model.getValue("level"));
        assertNull(model.getValue("region"));
        assertNull(model.getValue("regions"));
    }

    /** A head formula over a reference table: the table lists the records its reference field holds. */
    @Test
    void referenceTableListsTheReferencedRecords() {
        rule(ORDER, "1", "{\"valueType\":1,\"value\":\"sum(t.price_t)\"}", "t.price_t", null, "total");
        NoCodeBillView view = open(ORDER, null);
        // A multi reference takes its pks joined by commas; the table t lists the records in that
        // order.
        view.getModel().setValue("customers", beta + "," + acme);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("t");
        assertEquals(Arrays.asList(beta, acme), Arrays.asList(rows.get(0).getPkValue(), rows.get(1).getPkValue()));
        assertNumber("50", rows.get(0).get("price_t"));
        // total is sum(price_t): BETA's 50 plus ACME's 100 gives 150.
        assertNumber("150", view.getModel().getValue("total"));
        view.getModel().setValue("customers", null);
        // The view is refreshed from the now-empty reference before its rows are counted.
        view.updateView("t");
        assertEquals(0, view.getModel().getEntryRowCount("t"));

        // A base-data key (a picture's name, say) over referenced records that are all deleted gives null.
        rule(ORDER, "1", "{\"valueType\":1,\"value\":\"customers.pic.fbasedataid.name\"}", "x,customers.pic.fbasedataid.name", null, "cname");
        // The customer is saved and deleted at once, so customers points only at a missing record.
        Object gone = customer("GONE", "1", "C", null);
        DeleteServiceHelper.delete(RuntimeForms.CUSTOMER, new QFilter[]{new QFilter("id", "=", gone)});
        // cname gets a value first, so the null checked below shows that the rule overwrote it.
        view.getModel().setValue("cname", "ACME");
        view.getModel().setValue("customers", String.valueOf(gone));
        // x is one of the rule's dependencies; changing it fires the formula.
        view.getModel().setValue("x", 1);
        assertNull(view.getModel().getValue("cname"));
    }

    /** A bill opened in a workflow user-input task: the task's required field stops the save. */
    @Test
    void userInputTaskMakesItsFieldsRequired() {
        // The parent view says its entity is bos_nocode_bill, which lets it stand as the workflow
        // task holding the bill.
        FormView task = new FormView() {
            @Override
            public String getEntityId() {
                return "bos_nocode_bill";
            }
        };
        task.addService(IPageCache.class, new PageCache());
        // The page cache carries the task's per-field input setting (level must be entered) and
        // the metadata id of the form it applies to.
        task.getPageCache().put("NoCodeWfNodeUserInputContent", "{\"level\":\"mustinput\"}");
        task.getPageCache().put("targetFormId", MetadataDao.getIdByNumber(ORDER, MetaCategory.Form));
        // The bill opens with the task as its parent, and the task's setting is what makes level
        // required here.
        NoCodeBillView view = open(ORDER, null, task);
        assertFalse(view.invokeOperation("save", OperateOption.create()).isSuccess());
        assertEquals("[“级别”为必填项。]", actions(view, "showErrorNotification").toString());
    }
}
