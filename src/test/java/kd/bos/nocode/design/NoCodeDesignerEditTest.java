/*
 * Tests the edits that NoCodeDesignerData makes to a form that is already saved: adding,
 * prepending, replacing, updating and deleting fields, renaming, enabling, lookups, and converting
 * designer content. Each test first saves a sample form through TestSupport, with the model's
 * enabled flag set. It then calls the designer and reads the metadata back from MetadataDao, so
 * every assertion sees what was stored rather than an object held in memory. Menus are checked
 * through the app metadata of APP.
 */
package kd.bos.nocode.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.TestSupport;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/** Edits of a form saved through the designer example, read back from the metadata store. */
class NoCodeDesignerEditTest {

    /**
     * The app whose menus menu() searches, and under which lookups creates its blank model.
     */
    private static final String APP = "nc_sample_app";

    @SuppressWarnings("unchecked")
    private static String saveForm(String number, boolean enabled) throws Exception {
        Map<String, Object> sample = TestSupport.sample(number);
        ((Map<String, Object>) sample.get("model")).put("enabled", enabled);
        return TestSupport.save(sample);
    }

    /**
     * Pairs the field with a fresh NoCodeFieldAp that has the same key and name, as the designer
     * add and update methods take them; LinkedHashMap keeps the order in which fields are
     * inserted.
     */
    private static Map<Field<?>, FieldAp> fields(Field<?> field) {
        NoCodeFieldAp ap = new NoCodeFieldAp();
        ap.setKey(field.getKey());
        ap.setName(field.getName());
        Map<Field<?>, FieldAp> map = new LinkedHashMap<>();
        map.put(field, ap);
        return map;
    }

    private static NoCodeTextField text(String key, String name) {
        NoCodeTextField field = new NoCodeTextField();
        field.setKey(key);
        field.setName(new LocaleString(name));
        return field;
    }

    /**
     * Reads the stored entity again on each call, so checks made after an edit see the saved
     * state.
     */
    private static EntityMetadata entity(String id) {
        return (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
    }

    private static FormMetadata form(String id) {
        return (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
    }

    /**
     * The root entity is the first item, so index 0 is the form itself and the first field is at
     * index 1.
     */
    private static List<String> entityKeys(String id) {
        return entity(id).getItems().stream().map(i -> i.getKey()).collect(Collectors.toList());
    }

    private static List<String> formKeys(String id) {
        return form(id).getItems().stream().map(i -> i.getKey()).collect(Collectors.toList());
    }

    /**
     * Returns null when no menu of the app points at the form, so chaining getName on the result
     * then throws.
     */
    private static AppMenuElement menu(String formId) {
        return AppMetaServiceHelper.loadAppMetadataById(APP).getAppMenus().stream()
                .filter(m -> formId.equals(m.getFormId())).findFirst().orElse(null);
    }

    /** Append, prepend, delete-and-add; a reference to a form that does not exist is refused. */
    @Test
    void addFields() throws Exception {
        String id = saveForm("nc_edit_add", true);
        NoCodeDesignerData designer = new NoCodeDesignerData();
        // The add methods return null on success and an error text otherwise.
        assertNull(designer.addFields2Root(id, fields(text("remark", "备注"))));
        assertNull(designer.addFields2RootPrepend(id, fields(text("phone", "电话"))));
        List<String> keys = entityKeys(id);
        // The prepended phone lands right after the root in both the entity and the form, while
        // the appended remark stays last.
        assertEquals("phone", keys.get(1));
        assertEquals("remark", keys.get(keys.size() - 1));
        assertEquals("phone", formKeys(id).get(1));
        // The runtime type from EntityMetadataCache already has the added field.
        assertNotNull(EntityMetadataCache.getDataEntityType("nc_edit_add").getProperty("remark"));

        // Every field but the system ones goes; a key given again with its column comes back as given.
        NoCodeTextField phone = text("phone", "手机");
        // The new phone field reuses the column of the existing one, so its data stays bound to
        // the same column.
        phone.setFieldName(entity(id).getFieldByKey("phone").getFieldName());
        assertNull(designer.deleteAndAddFields2Root(id, fields(phone)));
        keys = entityKeys(id);
        assertFalse(keys.contains("customer") || keys.contains("remark"));
        assertTrue(keys.containsAll(Arrays.asList("nocodecreatorfield", "nocodemodifierfield", "nocodebillnofield")));
        assertEquals("手机", entity(id).getFieldByKey("phone").getName().getLocaleValue());

        NoCodeRefBillField ref = new NoCodeRefBillField();
        ref.setKey("supplier");
        ref.setName(new LocaleString("供应商"));
        ref.setBillEntityId("nc_edit_no_such_form");
        ref.setBillEntityIdEx("nc_edit_no_such_form");
        ref.setPropsDisplay("name");
        // A reference to a form that does not exist returns the deleted-form message, and the
        // field is not added.
        assertEquals("已被删除", designer.addFields2Root(id, fields(ref)));
        assertFalse(entityKeys(id).contains("supplier"));
    }

    /** Both updateFieldItem overloads and updateOrDel: rename, replace, add, delete, retitle. */
    @Test
    void updateAndDeleteFields() throws Exception {
        String id = saveForm("nc_edit_update", true);
        NoCodeDesignerData designer = new NoCodeDesignerData();
        // The field replaces the one with its key; its control stays bound through the same id.
        NoCodeTextField customer = text("customer", "客户名称");
        // Taking over the existing field's id keeps the customer control bound to the replacement.
        customer.setId(entity(id).getFieldByKey("customer").getId());
        // The third argument renames the form; the angle brackets are dropped, and the name "订单"
        // reaches the form, the entity and the app menu.
        assertNull(designer.updateFieldItem(id, fields(customer), "<订单>"));
        assertEquals("订单", form(id).getName().getLocaleValue());
        assertEquals("订单", entity(id).getName().getLocaleValue());
        assertEquals("订单", menu(id).getName().getLocaleValue());
        assertEquals("客户名称", entity(id).getFieldByKey("customer").getName().getLocaleValue());

        // updateOrDel takes a map from field key to an instruction map: status "delete" removes
        // the field and its control, and status "edit" with a title renames it in both.
        Map<String, Object> infos = new HashMap<>();
        infos.put("level", Collections.singletonMap("status", "delete"));
        Map<String, Object> edit = new HashMap<>();
        edit.put("status", "edit");
        edit.put("title", "总金额");
        infos.put("amount", edit);
        assertNull(designer.updateOrDel(id, infos));
        assertFalse(entityKeys(id).contains("level") || formKeys(id).contains("level"));
        assertEquals("总金额", entity(id).getFieldByKey("amount").getName().getLocaleValue());
        assertEquals("总金额", form(id).getItems().stream().filter(i -> "amount".equals(i.getKey())).findFirst()
                .get().getName().getLocaleValue());

        Map<String, String> caption = new HashMap<>();
        caption.put("fieldKey", "amount");
        caption.put("fieldCaption", "合计");
        // This overload adds memo, deletes orderdate by key, and renames amount through the
        // fieldKey/fieldCaption maps in a single call.
        assertNull(designer.updateFieldItem(id, fields(text("memo", "说明")), Collections.singletonList("orderdate"),
                Collections.singletonList(caption)));
        assertFalse(entityKeys(id).contains("orderdate") || formKeys(id).contains("orderdate"));
        assertEquals("合计", entity(id).getFieldByKey("amount").getName().getLocaleValue());
        NoCodeFieldAp memo = (NoCodeFieldAp) form(id).getItems().stream().filter(i -> "memo".equals(i.getKey()))
                .findFirst().get();
        // The added memo control is stored with status "4".
        assertEquals("4", memo.getStatus());
    }

    /** A disabled form and its entity get enabled, and its app menu shown. */
    @Test
    void enableForm() throws Exception {
        String id = saveForm("nc_edit_enable", false);
        assertFalse(form(id).isEnabled());
        // The menu's visible flag is a string, "false" here.
        assertEquals("false", menu(id).getVisible());

        // enableForm takes the app id first and the form id second, and it switches the form, the
        // entity and the menu's visibility together.
        new NoCodeDesignerData().enableForm(APP, id);
        assertTrue(form(id).isEnabled());
        assertTrue(entity(id).isEnabled());
        assertEquals("true", menu(id).getVisible());
    }

    /** checkNumber and checkName; the table name map names a new form's table. */
    @Test
    void lookups() throws Exception {
        saveForm("nc_edit_find", true);
        NoCodeDesignerData designer = new NoCodeDesignerData();
        assertTrue(designer.checkNumber("nc_edit_find"));
        assertFalse(designer.checkNumber("nc_edit_none"));
        // The sample form's name is "销售订单", so a lookup by name finds it.
        assertTrue(designer.checkName("销售订单"));
        assertFalse(designer.checkName("无此表单"));

        Map<String, Object> params = new HashMap<>();
        params.put("id", "nc_edit_table");
        params.put("name", "表名");
        params.put("modelType", "BillFormModel");
        params.put("bizappid", APP);
        Map<String, Object> blank = designer.createBlankModel(params);
        // The map is keyed by the generated model id, not by the number, and gives the table name
        // used on the next save.
        designer.setTableNameMap(Collections.singletonMap((String) blank.get("id"), "t_nc_edit_given"));
        assertEquals(Boolean.TRUE, designer.save(blank).get("success"));
        assertEquals("t_nc_edit_given", entity((String) blank.get("id")).getRootEntity().getTableName());
    }

    /** Designer content to rows, metadata, maps and a template; fixupContent writes nothing. */
    @Test
    @SuppressWarnings("unchecked")
    void conversions() throws Exception {
        String id = saveForm("nc_edit_convert", true);
        NoCodeDesignerData designer = new NoCodeDesignerData();
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(id);

        List<AbstractDesignMeta> rows = designer.getDesignerMeatadata(content);
        // The content converts into two design rows, and the second one carries the field keys in
        // its data.
        assertEquals(2, rows.size());
        assertTrue(rows.get(1).getData().contains("\"customer\""));
        assertEquals("nc_edit_convert", ((Map<String, Object>) designer.getMeatadata(content, "zh_CN").get("formmeta")).get("Key"));

        // convertTo with "NoCodeModel" gives FormMetadata, whose entity is serialized back into a
        // map below.
        FormMetadata form = (FormMetadata) designer.convertTo(content, "NoCodeModel");
        List<Map<String, Object>> items = (List<Map<String, Object>>) designer
                .serializeToMap(form.getEntityMetadata(), "NoCodeModel", "zh_CN").get("Items");
        Map<String, Object> customer = items.stream().filter(i -> "customer".equals(i.get("Key"))).findFirst().get();
        // In the serialized customer item MustInput is true and Encrypt is left out.
        assertEquals(Boolean.TRUE, customer.get("MustInput"));
        assertFalse(customer.containsKey("Encrypt"));

        ((Map<String, Object>) content.get("formmeta")).put("Name", "改名");
        // fixupContent returns the edited content with the new name, but the stored form keeps its
        // old name.
        Map<String, Object> fixed = designer.fixupContent(content, MetadataDao.loadDesignerMetadata(id));
        assertEquals("改名", ((Map<String, Object>) fixed.get("formmeta")).get("Name"));
        assertEquals("销售订单", form(id).getName().getLocaleValue());

        Map<String, Object> saved = MetadataDao.loadDesignerMetadata(id);
        ((List<Map<String, Object>>) ((Map<String, Object>) saved.get("entitymeta")).get("Items")).stream()
                .filter(i -> "customer".equals(i.get("Key"))).findFirst().get()
                .put("NoCodeDefValue", "{\"valueType\":1,\"value\":\"查找客户\"}");
        // The template is re-keyed to the given number in its form key, entity id and root entity,
        // and the customer default set here comes out as an empty string.
        FormMetadata template = designer.generateTemplateMeta(saved, "nc_edit_tpl");
        assertEquals("nc_edit_tpl", template.getKey());
        assertEquals("nc_edit_tpl", template.getEntityId());
        assertEquals("nc_edit_tpl", template.getEntityMetadata().getRootEntity().getKey());
        assertEquals("", ((NoCodeTextField) template.getEntityMetadata().getFieldByKey("customer")).getNoCodeDefValue());
    }
}
