package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.constant.TemplateTypeEnum;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.container.NoCodeGroupContainerAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 无代码表单的运行时类型工具
 */
public class NcEntityTypeUtil {

    /** The entity a form (by id or number) works on: a saved form's entity id, else the argument. */
    public static String getRealBillEntityId(String formId) {
        // A blank argument is returned as is, without any lookup.
        if (StringUtils.isBlank(formId)) {
            return formId;
        }
        FormMetadata form = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        // A form without its own entity id works on the argument itself.
        return form == null || StringUtils.isBlank(form.getEntityId()) ? formId : form.getEntityId();
    }

    /** The number of the entity a form (by id or number) works on; the argument when none is saved. */
    public static String getRealBillEntityNumber(String formId) {
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        // The form's id is passed on, so the same form's entity is read.
        String number = id == null ? null : MetadataDao.getEntityNumberById(getRealBillEntityId(id));
        return number == null ? formId : number;
    }

    public static MainEntityType getDataEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(getRealBillEntityNumber(formId));
    }

    /** The runtime type, or null when the form has none. */
    public static MainEntityType getDataEntityTypeNotThrowException(String formId) {
        try {
            return getDataEntityType(formId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** True when a form with this number (or id) is saved. */
    public static boolean isFormExist(String formNumber) {
        return MetadataDao.getIdByNumber(formNumber, MetaCategory.Form) != null;
    }

    /** The property of the entity or of its entries (a "entry.field" name names the entry's field). */
    public static IDataEntityProperty findProperty(MainEntityType type, String name) {
        if (name == null) {
            return null;
        }
        // Only the part after the last dot is looked up, so "a.b.c" looks for "c". The entry name
        // is not checked.
        String last = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name;
        return type.findProperty(last);
    }

    public static boolean existProperty(MainEntityType type, String name) {
        return findProperty(type, name) != null;
    }

    /** The id in the type of the entity's primary key (a long for no-code forms). */
    public static Object convertPKValueType(MainEntityType type, Object value) {
        // A type without a primary key is treated as having a Long key.
        Class<?> pkType = type.getPrimaryKey() == null ? Long.class : type.getPrimaryKey().getPropertyType();
        // Null, and a value already of the key type, are returned unchanged.
        if (value == null || pkType.isInstance(value)) {
            return value;
        }
        // The trimmed text is parsed, e.g. " 42 " gives 42L. Text that is not a number throws
        // NumberFormatException.
        String s = String.valueOf(value).trim();
        if (pkType == Long.class || pkType == long.class) {
            return Long.valueOf(s);
        }
        if (pkType == Integer.class || pkType == int.class) {
            return Integer.valueOf(s);
        }
        // Any other key type gets the trimmed text.
        return s;
    }

    /**
     * The plain value of a field value: a record gives its id, rows give their records' ids joined by
     * commas, a multi-language text its current text.
     */
    public static Object getOriginalValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((Collection<?>) value).stream().map(o -> {
                DynamicObject row = (DynamicObject) o;
                // Rows of a multi-select base data field hold the record under fbasedataid; other
                // rows stand for themselves. For example, rows pointing at 1 and 2 give "1,2".
                Object ref = row.getDataEntityType().getProperty("fbasedataid") != null ? row.get("fbasedataid") : row;
                return String.valueOf(getOriginalValue(ref));
            }).collect(Collectors.joining(","));
        }
        if (value instanceof LocaleString) {
            // The text in the current language.
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** The apps that are app templates. */
    public static Set<String> queryTemplateAppIds() {
        // Template config rows of the app type.
        QFilter filter = new QFilter("type", "=", TemplateTypeEnum.APP.getCode());
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_nocode_templateconfig", "appid", new QFilter[]{filter});
        Set<String> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            ids.add(row.getString("appid"));
        }
        return ids;
    }

    /**
     * The expression the formula engine runs: field references the designer writes in braces
     * ({amount}, {t.amount}) become plain names; anything else stays as written.
     */
    public static String getRuntimeExpression(String expression) {
        // For example, "{ amount }+{t.qty}*2" gives "amount+t.qty*2". "{1}" stays as written,
        // because a name must start with a letter or underscore.
        return expression == null ? null : expression.replaceAll("\\{\\s*([A-Za-z_][\\w.]*)\\s*}", "$1");
    }

    /**
     * The message when adding count records would pass the form's record limit (maxRecordCount in
     * the form's setting), else null.
     */
    public static String checkRecordCount(String formId, int count) {
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata form = id == null ? null : (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        NoCodeBillFormAp root = form == null ? null : form.getItems().stream().filter(NoCodeBillFormAp.class::isInstance)
                .map(NoCodeBillFormAp.class::cast).findFirst().orElse(null);
        // No saved form, no root control, or a blank setting means no limit.
        if (root == null || StringUtils.isBlank(root.getSetting())) {
            return null;
        }
        Integer max = JSON.parseObject(root.getSetting()).getInteger("maxRecordCount");
        // A missing, zero or negative maxRecordCount means no limit.
        if (max == null || max <= 0) {
            return null;
        }
        // Every record of the entity is counted, with no filter.
        int records = QueryServiceHelper.query(getRealBillEntityNumber(formId), "id", new QFilter[0]).size();
        // With max 100 and 98 records, adding 3 gives 101 and the message; adding 2 gives 100 and
        // is allowed.
        return records + count > max ? ResManager.loadKDString("该表单最多只能保存{0}条记录", "NcEntityTypeUtil_0", "bos-nocode", max) : null;
    }

    /** The properties of the form's fields and entries, in metadata order (the primary key left out). */
    public static List<IDataEntityProperty> getDisplayProperties(MainEntityType type) {
        List<IDataEntityProperty> props = new ArrayList<>(type.getProperties());
        // Removed by equality, so a type without a primary key keeps all its properties.
        props.remove(type.getPrimaryKey());
        return props;
    }

    /**
     * The form's layout as the client shows it: the field controls and groups under the form's root, in
     * order, each {"id": key, "type": "groupcontainer" or "field", "FieldType": the field's class name,
     * "text": caption by language, "items": the controls inside a group}; empty when no form is saved.
     */
    public static List<Map<String, Object>> getFormClientItems(String formId) {
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata form = id == null ? null : (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        if (form == null) {
            return new ArrayList<>();
        }
        // A form without its own entity id uses its own id as the entity's.
        String entityId = StringUtils.isBlank(form.getEntityId()) ? id : form.getEntityId();
        // The entity is bound before the walk so that getField below can give each control's
        // field.
        form.bindEntityMetadata((EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity));
        return getClientItems(form.getItems(), id);
    }

    private static List<Map<String, Object>> getClientItems(List<ControlAp<?>> controls, String parentId) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (ControlAp<?> ap : controls) {
            // Only direct children of parentId that are fields or groups are kept. The children of
            // any other control are skipped with it.
            if (!parentId.equals(ap.getParentId()) || !(ap instanceof FieldAp || ap instanceof NoCodeGroupContainerAp)) {
                continue;
            }
            Map<String, Object> item = new HashMap<>();
            item.put("id", ap.getKey());
            // A copy of the caption map, or an empty map when there is no caption.
            item.put("text", ap.getName() == null ? new HashMap<>() : new HashMap<>(ap.getName()));
            if (ap instanceof NoCodeGroupContainerAp) {
                item.put("type", "groupcontainer");
                // Children are found by the group's id, while the "id" in the output is its key.
                item.put("items", getClientItems(controls, ap.getId()));
            } else {
                Field<?> field = ((FieldAp) ap).getField();
                item.put("type", "field");
                // FieldType is null for a field control without a field.
                item.put("FieldType", field == null ? null : field.getClass().getSimpleName());
            }
            items.add(item);
        }
        return items;
    }
}
