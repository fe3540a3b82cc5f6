/*
 * Tests how NoCodeDesignerData builds designer models and how a save turns them into stored
 * metadata and records. Blank bill and page models, inherited and copied models, and original
 * layouts are built from parameter maps, and the tests check the item types, ids and keys in the
 * returned content. The save test first stores a sample form through TestSupport. It then reads
 * the entity back through MetadataDao and the entity cache, and round-trips one record. Failing
 * saves through NoCodeDesignerExample return a success flag of false and a list of ErrorInfo,
 * which the test checks entry by entry.
 */
package kd.bos.nocode.design;

import static kd.bos.nocode.TestSupport.sample;
import static kd.bos.nocode.TestSupport.saveSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.NoCodeDesignerExample;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class NoCodeDesignerDataTest {

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> content, String part) {
        return (List<Map<String, Object>>) ((Map<String, Object>) content.get(part)).get("Items");
    }

    /**
     * Builds the parameter map that createBlankModel needs, then applies the extra arguments as
     * key/value pairs read two at a time; for example, params("x", "custom", true) adds
     * custom=true. A later pair overrides a default, so passing "bizappid", null stores a null app
     * id, and an odd count of extras throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> params(String number, Object... more) {
        Map<String, Object> p = new HashMap<>();
        p.put("id", number);
        p.put("name", "表单" + number);
        p.put("modelType", "BillFormModel");
        p.put("bizappid", "nc_sample_app");
        for (int i = 0; i < more.length; i += 2) {
            p.put((String) more[i], more[i + 1]);
        }
        return p;
    }

    /** A blank bill and page, a model from a parent form, a copy, the original layout. */
    @Test
    @SuppressWarnings("unchecked")
    void createBlankModel() throws Exception {
        NoCodeDesignerData designer = new NoCodeDesignerData();
        String srcId = saveSample("nc_model_src");

        Map<String, Object> bill = designer.createBlankModel(params("nc_model_bill"));
        Map<String, Object> again = designer.createBlankModel(params("nc_model_bill"));
        // The "id" parameter becomes the entity Key, while the model id is generated again on each
        // call, so two models with the same number still get different ids.
        assertNotEquals(bill.get("id"), again.get("id"));
        assertEquals("NoCodeBillFormAp", items(bill, "formmeta").get(0).get("_Type_"));
        Map<String, Object> root = items(bill, "entitymeta").get(0);
        assertEquals("NoCodeBillEntity", root.get("_Type_"));
        // The root entity item carries the model id as its Id and the requested number as its Key.
        assertEquals(bill.get("id"), root.get("Id"));
        assertEquals("nc_model_bill", root.get("Key"));
        assertEquals("nocode", root.get("DbRoute"));

        // With custom=true the model is a plain page, so FormAp and MainEntity take the place of
        // the no-code bill types.
        Map<String, Object> page = designer.createBlankModel(params("nc_model_page", "custom", true));
        assertEquals("FormAp", items(page, "formmeta").get(0).get("_Type_"));
        assertEquals("MainEntity", items(page, "entitymeta").get(0).get("_Type_"));

        // A parentId makes the new model inherit from the saved sample; both ParentId and
        // InheritPath hold the parent id, and the parent's fields come back marked Inherit.
        Map<String, Object> child = designer.createBlankModel(params("nc_model_child", "parentId", srcId));
        assertNotEquals(srcId, child.get("id"));
        Map<String, Object> childForm = (Map<String, Object>) child.get("formmeta");
        assertEquals(srcId, childForm.get("ParentId"));
        assertEquals(srcId, childForm.get("InheritPath"));
        assertTrue(items(child, "entitymeta").stream().anyMatch(i -> "amount".equals(i.get("Key")) && Boolean.TRUE.equals(i.get("Inherit"))));

        // A copy gets a new id and is re-keyed to the new number, but it keeps the source's items,
        // for example the "level" control.
        Map<String, Object> copy = designer.createBlankModel(params("nc_model_copy", "isCopy", true, "srcFormId", srcId));
        assertNotEquals(srcId, copy.get("id"));
        assertEquals(copy.get("id"), items(copy, "entitymeta").get(0).get("Id"));
        assertEquals("nc_model_copy", items(copy, "entitymeta").get(0).get("Key"));
        assertTrue(items(copy, "formmeta").stream().anyMatch(i -> "level".equals(i.get("Key"))));

        Map<String, Object> layout = designer.createOriginalLayout(params("nc_model_layout"));
        assertEquals("nc_model_layout", items(layout, "formmeta").get(0).get("Key"));
        // With islayout and entityId, the layout inherits from that entity, so its InheritPath is
        // the entity id.
        Map<String, Object> pcLayout = designer.createOriginalLayout(params("nc_model_pc", "islayout", true, "entityId", srcId));
        assertEquals(srcId, ((Map<String, Object>) pcLayout.get("formmeta")).get("InheritPath"));

        // The null bizappid set through params makes creation throw, with the missing app named in
        // the message.
        KDException noApp = assertThrows(KDException.class, () -> designer.createBlankModel(params("nc_model_x", "bizappid", null)));
        assertTrue(noApp.getMessage().contains("bizappid为空"));
    }

    /**
     * The whole save; the saved bill's records are stored; a digit in the prefix fails unless a draft;
     * a host entity's number is taken.
     */
    @Test
    @SuppressWarnings("unchecked")
    void save() throws Exception {
        // saveSample stores the sample form; the checks below read the generated table name,
        // column name and bill number settings back from the metadata store.
        String formId = saveSample("nc_save_order");
        EntityMetadata entity = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
        assertTrue(entity.getRootEntity().getTableName().startsWith("t_nc_"));
        assertTrue(entity.getFieldByKey("amount").getFieldName().startsWith("f"));
        NoCodeBillNoField billNo = (NoCodeBillNoField) entity.getFieldByKey("nocodebillnofield");
        assertEquals("SO", billNo.getBillNoPrefix());
        // Saving a bill with a bill number field also writes a code rule record bound to the form
        // id.
        assertNotNull(BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter("bizobjectid", "=", formId).toArray()));

        MainEntityType type = EntityMetadataCache.getDataEntityType("nc_save_order");
        // The record is saved and loaded by the fixed id 1001, so this test expects a store
        // without that id for this form.
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("nc_save_order");
        order.set("id", 1001L);
        order.set("customer", "ACME");
        order.set("amount", new BigDecimal("12.50"));
        order.set("level", "A");
        SaveServiceHelper.save(new DynamicObject[]{order});
        DynamicObject read = BusinessDataServiceHelper.loadSingle(1001L, "nc_save_order");
        assertEquals("ACME", read.getString("customer"));
        // compareTo is used because the stored amount may come back as 12.5 rather than 12.50, and
        // BigDecimal.equals would tell the two scales apart.
        assertEquals(0, new BigDecimal("12.5").compareTo(read.getBigDecimal("amount")));
        assertNotNull(type.getProperty("nocodecreatorfield"));

        Map<String, Object> bad = sample("nc_save_bad");
        ((Map<String, Object>) bad.get("billNoSetting")).put("billNoPrefix", "S1");
        // The prefix "S1" holds a digit, so the save fails and the first error carries the
        // letters-only message.
        Map<String, Object> failed = NoCodeDesignerExample.createAndSave(bad);
        assertEquals(Boolean.FALSE, failed.get("success"));
        assertEquals("编号前缀只能输入字母", ((List<ErrorInfo>) failed.get("errors")).get(0).getError());
        // Saving a sample whose number already exists fails with the taken-number error.
        Map<String, Object> taken = NoCodeDesignerExample.createAndSave(sample("bos_nocode_share"));
        assertEquals("表单标识已存在", ((List<ErrorInfo>) taken.get("errors")).get(0).getError());
        Map<String, Object> noRange = sample("nc_save_norange");
        // Index 3 is the level field in this sample; with its DataRange removed and the given
        // SelectItemType and default value set, the first error names the DataRange property.
        Map<String, Object> level = items(noRange, "entitymeta").get(3);
        level.remove("DataRange");
        level.put("SelectItemType", 1);
        level.put("NoCodeDefValue", "{\"valueType\":0,\"value\":\"A,B\"}");
        Map<String, Object> unranged = NoCodeDesignerExample.createAndSave(noRange);
        assertEquals("DataRange", ((List<ErrorInfo>) unranged.get("errors")).get(0).getPropertyName());

        // The same sysSetting and bad "S1" prefix are put on a blank model, and save(draft, true,
        // false) still reports success.
        Map<String, Object> draft = new NoCodeDesignerData().createBlankModel(params("nc_save_draft"));
        draft.put("sysSetting", bad.get("sysSetting"));
        draft.put("billNoSetting", bad.get("billNoSetting"));
        assertEquals(Boolean.TRUE, new NoCodeDesignerData().save(draft, true, false).get("success"));
    }
}
