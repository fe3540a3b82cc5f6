/*
 * Exercises CodeRuleService against a form built in memory around one NoCodeBillNoField. After
 * registering the form's object type, it saves the code rule, saves it again with changed field
 * settings, then deletes it. The rule is checked through bos_coderule, and its entry rows are
 * counted with direct SQL on t_cr_coderuleentry.
 */
package kd.bos.nocode.coderule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CodeRuleServiceTest {

    /**
     * Builds the bill-number field with a prefix, date flag, time flag and serial length. These
     * settings decide which entries the saved rule gets.
     */
    private static NoCodeBillNoField billNoField(String prefix, boolean ymd, boolean hms, int randomNum) {
        NoCodeBillNoField field = new NoCodeBillNoField();
        field.setBillNoPrefix(prefix);
        field.setBillNoYMD(ymd);
        field.setBillNoHMS(hms);
        field.setBillNoRandomNum(randomNum);
        return field;
    }

    private static DynamicObject loadRule(String formId) {
        return BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter("bizobjectid", "=", formId).toArray());
    }

    /**
     * Counts entry rows in the table itself, so the checks see stored rows rather than the loaded
     * object's collection.
     */
    private static long entryRows(Object ruleId) {
        return DB.query(DBRoute.basedata, "select count(*) from t_cr_coderuleentry where fid = ?", new Object[]{ruleId},
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * The rule is inserted with its entries in prefix, date/time, serial order; saving again (a blank
     * prefix, no serial) replaces them, delete removes it.
     */
    @Test
    void saveReplaceAndDeleteCodeRule() {
        // A fresh id keeps this run's rule apart from rules left by earlier runs.
        String formId = DBServiceHelper.genStringId();
        // The host's metadata save registers the form's object type.
        DynamicObject objectType = BusinessDataServiceHelper.newDynamicObject("bos_objecttype");
        objectType.set("id", formId);
        objectType.set("number", "nc_order");
        SaveServiceHelper.save(new DynamicObject[]{objectType});

        EntityMetadata entity = new EntityMetadata();
        NoCodeBillNoField field = billNoField("SO", true, false, 4);
        entity.getItems().add(field);
        FormMetadata form = new FormMetadata();
        form.setId(formId);
        form.setName(new LocaleString("订单"));
        form.bindEntityMetadata(entity);

        CodeRuleService.create().saveCodeRule(form);
        DynamicObject rule = loadRule(formId);
        assertTrue(rule.getString("name").startsWith("订单【"));
        assertEquals(rule.getString("id"), rule.getString("masterid"));
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("ruleentry");
        // Prefix "SO", the date flag with no time, and serial length 4 give three entries. The
        // third has seq 2, so seq counts from zero.
        assertEquals(3, entries.size());
        assertEquals("SO", entries.get(0).getString("format"));
        assertEquals("yyyyMMdd", entries.get(1).getString("format"));
        assertEquals("4", entries.get(2).getString("length"));
        assertEquals(2, entries.get(2).getInt("seq"));

        // A prefix of only spaces gives no prefix entry, and serial length 0 gives no serial
        // entry. The date and time flags together leave the single format yyyyMMddHHmmss.
        field.setBillNoPrefix("  ");
        field.setBillNoHMS(true);
        field.setBillNoRandomNum(0);
        CodeRuleService.create().saveCodeRule(form);
        DynamicObject again = loadRule(formId);
        // The same id shows that the second save updates the existing rule instead of adding one.
        assertEquals(rule.getString("id"), again.getString("id"));
        assertEquals(1, again.getDynamicObjectCollection("ruleentry").size());
        assertEquals("yyyyMMddHHmmss", again.getDynamicObjectCollection("ruleentry").get(0).getString("format"));
        // Old entries are removed from the table, not only from the loaded rule.
        assertEquals(1L, entryRows(rule.getString("id")));

        CodeRuleService.create().deleteCodeRule(form);
        assertNull(loadRule(formId));
        // Deleting the rule also removes its entry rows.
        assertEquals(0L, entryRows(rule.getString("id")));
    }
}
