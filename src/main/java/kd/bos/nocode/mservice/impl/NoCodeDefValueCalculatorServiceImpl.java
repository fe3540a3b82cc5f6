/*
 * Turns rule filter rows into query conditions and reads a value from another form's record. Each
 * filter row is a map with fieldName, compareType and value, where value is a list or JSON text of
 * items such as {"fieldValue": v}. getQueryFormRecord first runs parseExpression, which replaces
 * ${model.key} placeholders in those items with values from the current data model and writes the
 * list back into the row. It then builds QFilters through getFilters and loads one sorted record.
 * getFilterInfo and getFilters read rows the same way through getValues and getCompareType: the
 * first writes formula text and the second writes QFilter objects.
 */
package kd.bos.nocode.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 规则条件与取值计算服务的实现。
 */
public class NoCodeDefValueCalculatorServiceImpl implements NoCodeDefValueCalculatorService {

    private static final String FIELD_VALUE = "fieldValue";

    /**
     * Prefix of a placeholder that names a model field; parseExpression strips it and every
     * closing brace, so ${model.amount} reads the field amount.
     */
    private static final String MODEL_PREFIX = "${model.";

    /**
     * A sourceField with this value maps the whole found record, stored as its primary key,
     * instead of one of its fields, and it is left out of the selected fields.
     */
    private static final String CURRENT_RECORD = "currentRecord";

    /** Compare type code: {formula operator, filter operator}. */
    private static final Map<String, String[]> COMPARE_TYPES = new HashMap<>();

    static {
        COMPARE_TYPES.put("10", new String[]{"=", "="});
        COMPARE_TYPES.put("11", new String[]{"!=", "!="});
        COMPARE_TYPES.put("12", new String[]{">", ">"});
        COMPARE_TYPES.put("13", new String[]{">=", ">="});
        COMPARE_TYPES.put("14", new String[]{"<", "<"});
        COMPARE_TYPES.put("15", new String[]{"<=", "<="});
        COMPARE_TYPES.put("30", new String[]{"in", "in"});
        COMPARE_TYPES.put("31", new String[]{"ni", "not in"});
        // Codes 501 and 502 test for emptiness: as filters they become is null and is not null
        // with no value, while the formula side keeps = and != and getFilterInfo writes the word
        // null after them.
        COMPARE_TYPES.put("501", new String[]{"=", "is null"});
        COMPARE_TYPES.put("502", new String[]{"!=", "is not null"});
    }

    /**
     * Builds formula text with one term per usable row, joined with and. Rows with an unknown
     * compare code or a field the form lacks are skipped, so an empty list or all-skipped rows
     * give an empty string. Example: amount, code 12, value [{"fieldValue": 5}] gives amount > 5.
     */
    @Override
    public String getFilterInfo(List<Map<String, Object>> filterInfos, String formId) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        List<String> terms = new ArrayList<>(filterInfos.size());
        for (Map<String, Object> info : filterInfos) {
            String fieldName = (String) info.get("fieldName");
            List<Object> values = getValues(info);
            String[] compareType = getCompareType(info, values);
            if (compareType == null || entityType.findProperty(fieldName) == null) {
                continue;
            }
            String op = compareType[0];
            if (compareType[1].startsWith("is")) {
                terms.add(fieldName + " " + op + " null");
            } else if ("in".equals(op) || "ni".equals(op)) {
                // Each value is written as a literal inside parentheses, e.g. level in ('A', 'B');
                // an empty value list gives level in ().
                terms.add(fieldName + " " + op + " (" + values.stream().map(this::toLiteral).collect(Collectors.joining(", ")) + ")");
            } else if (!values.isEmpty()) {
                // Single-value operators use only the first value; a row with no value adds no
                // term.
                terms.add(fieldName + " " + op + " " + toLiteral(values.get(0)));
            }
        }
        return String.join(" and ", terms);
    }

    /**
     * Reads the JSON expression's value object: formId of the form to search, result rows mapping
     * sourceField to targetField, filterInfos, and optional sortInfos. Returns targetField to
     * value for the first record in sort order, or null when no record matches.
     */
    @Override
    public Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource source, IDataModel model) {
        Map<String, Object> configs = (Map<String, Object>) SerializationUtils.fromJsonString(expression, Map.class).get("value");
        String formId = (String) configs.get("formId");
        List<Map<String, Object>> result = (List<Map<String, Object>>) configs.getOrDefault("result", Collections.emptyList());
        List<Map<String, Object>> filterInfos = (List<Map<String, Object>>) configs.getOrDefault("filterInfos", new ArrayList<>());

        // A rule raised on an entry row reads that row's fields.
        int rowIndex = 0;
        // Only the first data entity of an entry-type source sets the row; any other source reads
        // row 0.
        if (source != null && source.getDataEntityType() instanceof EntryType && !source.getDataEntities().isEmpty()) {
            rowIndex = source.getDataEntities().get(0).getRowIndex();
        }
        // Must run before getFilters, because it rewrites each row's value list in place so the
        // filters compare against the current model's values rather than the placeholders.
        parseExpression(filterInfos, model, rowIndex);

        // A linked set keeps id first and drops duplicate source fields.
        Set<String> selects = new LinkedHashSet<>();
        selects.add("id");
        for (Map<String, Object> map : result) {
            String sourceField = (String) map.get("sourceField");
            if (!CURRENT_RECORD.equals(sourceField)) {
                selects.add(sourceField);
            }
        }
        // Only one record is requested, ordered by the configured sort or by id descending, so
        // with no sort the largest id wins.
        DynamicObject[] records = BusinessDataServiceHelper.load(formId, String.join(",", selects),
                getFilters(filterInfos, formId), getOrderBy(configs), 1);
        if (records.length == 0) {
            return null;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map<String, Object> map : result) {
            String sourceField = (String) map.get("sourceField");
            Object value = CURRENT_RECORD.equals(sourceField) ? records[0] : records[0].get(sourceField);
            // A referenced record is returned as its primary key, so currentRecord and any field
            // holding a DynamicObject give an id rather than an object.
            values.put((String) map.get("targetField"), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return values;
    }

    @Override
    public void parseExpression(List<Map<String, Object>> filterInfos, IDataModel model) {
        parseExpression(filterInfos, model, 0);
    }

    /**
     * Replaces placeholders item by item; items that are not maps, or whose fieldValue is not a
     * string with the prefix, are kept as they are, and rows without a value are left untouched.
     */
    private void parseExpression(List<Map<String, Object>> filterInfos, IDataModel model, int rowIndex) {
        for (Map<String, Object> info : filterInfos) {
            // JSON text is parsed into a list so the replaced values can be stored back in the
            // row.
            List<Object> values = info.get("value") instanceof String
                    ? SerializationUtils.fromJsonStringToList((String) info.get("value"), Object.class)
                    : (List<Object>) info.get("value");
            if (values == null) {
                continue;
            }
            for (Object value : values) {
                Object fieldValue = value instanceof Map ? ((Map<String, Object>) value).get(FIELD_VALUE) : null;
                if (fieldValue instanceof String && ((String) fieldValue).startsWith(MODEL_PREFIX)) {
                    // Example: ${model.amount} gives key amount, and the model's value at rowIndex
                    // is passed through NcEntityTypeUtil.getOriginalValue before replacing the
                    // placeholder.
                    String key = ((String) fieldValue).substring(MODEL_PREFIX.length()).replace("}", "");
                    ((Map<String, Object>) value).put(FIELD_VALUE, NcEntityTypeUtil.getOriginalValue(model.getValue(key, rowIndex)));
                }
            }
            // Kept as a list, so the values replaced here are the ones read later.
            info.put("value", values);
        }
    }

    /**
     * Builds one QFilter per usable row with the filter-side operator, skipping rows the same way
     * as getFilterInfo; the result array may be empty.
     */
    @Override
    public QFilter[] getFilters(List<Map<String, Object>> filterInfos, String formId) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        List<QFilter> filters = new ArrayList<>(filterInfos.size());
        for (Map<String, Object> info : filterInfos) {
            String fieldName = (String) info.get("fieldName");
            List<Object> values = getValues(info);
            String[] compareType = getCompareType(info, values);
            if (compareType == null || entityType.findProperty(fieldName) == null) {
                continue;
            }
            String op = compareType[1];
            if (op.startsWith("is")) {
                // is null and is not null take no value.
                filters.add(new QFilter(fieldName, op, null));
            } else if (op.endsWith("in")) {
                // in and not in both end with in and take the whole value list.
                filters.add(new QFilter(fieldName, op, values));
            } else if (!values.isEmpty()) {
                filters.add(new QFilter(fieldName, op, values.get(0)));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    /** The operators of the info's compare type; equal (not equal) to several values is in (not in). */
    private String[] getCompareType(Map<String, Object> info, List<Object> values) {
        // String.valueOf lets numeric or text codes match the table; a missing code becomes the
        // text null, finds no entry, and the row is skipped.
        String code = String.valueOf(info.get("compareType"));
        // Example: code 10 with values [1, 2] becomes 30, so the row filters with in; with one
        // value it stays =.
        if (values.size() > 1 && ("10".equals(code) || "11".equals(code))) {
            code = "10".equals(code) ? "30" : "31";
        }
        return COMPARE_TYPES.get(code);
    }

    /** The literal values of a filter info: each {"fieldValue": v} gives v, a list gives its items. */
    private List<Object> getValues(Map<String, Object> info) {
        Object value = info.get("value");
        // Value may be JSON text or an already parsed list; a null value gives an empty list.
        List<Object> list = value instanceof String ? SerializationUtils.fromJsonStringToList((String) value, Object.class)
                : (List<Object>) value;
        List<Object> values = new ArrayList<>();
        if (list == null) {
            return values;
        }
        for (Object item : list) {
            // Map items give their fieldValue and other items are taken as they are; a collection
            // is flattened into the result, so its members count as separate values.
            Object v = item instanceof Map ? ((Map<String, Object>) item).get(FIELD_VALUE) : item;
            if (v instanceof Collection) {
                values.addAll((Collection<?>) v);
            } else {
                values.add(v);
            }
        }
        return values;
    }

    private String toLiteral(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            // Numbers go through BigDecimal so a Double such as 1.0E10 is written 10000000000
            // rather than in exponent form.
            return new BigDecimal(value.toString()).toPlainString();
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        // Other values are quoted with each single quote doubled, so it's becomes 'it''s'.
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * A sort row needs a non-blank number and an isAsc flag, and any other is skipped; with none
     * left the order is id desc.
     */
    private String getOrderBy(Map<String, Object> configs) {
        List<Map<String, Object>> sortInfos = (List<Map<String, Object>>) configs.getOrDefault("sortInfos", Collections.emptyList());
        List<String> orders = new ArrayList<>();
        for (Map<String, Object> map : sortInfos) {
            String number = (String) map.get("number");
            Boolean isAsc = (Boolean) map.get("isAsc");
            if (StringUtils.isNotBlank(number) && isAsc != null) {
                orders.add(number + (isAsc ? " asc" : " desc"));
            }
        }
        return orders.isEmpty() ? "id desc" : String.join(",", orders);
    }
}
