/*
 * Serves a form's head data to the analysis side. getQingMeta describes the stored head fields as
 * columns, and getQingData reads one page of them under a parsed filter text. getQFilter parses
 * that text and checks that every field it names exists on the form. Metadata and data both take
 * their columns from fields, so their column order matches.
 */
package kd.bos.nocode.mservice.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.restapi.service.RestFilterParser;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 轻分析服务：表单的分析元数据（表头字段）、按过滤条件分页取表单数据、过滤条件文本的 QFilter。
 */
public class NoCodeQingServiceImpl {

    /** The form's head fields as analysis columns: key, name and data type. */
    public QingMeta getQingMeta(String appId, String formId) {
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(formId);
        QingMeta meta = new QingMeta();
        meta.setEntityName(type.getName());
        meta.setName(type.getDisplayName() == null ? null : type.getDisplayName().getLocaleValue());
        for (IDataEntityProperty p : fields(type)) {
            Map<String, String> column = new LinkedHashMap<>();
            column.put("key", p.getName());
            column.put("name", p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
            Class<?> c = p.getPropertyType();
            // Any Number subclass maps to number, Date and its subclasses to datetime, Boolean to
            // boolean, and anything else or an unknown type to string.
            column.put("dataType", c == null ? "string" : Number.class.isAssignableFrom(c) ? "number"
                    : Date.class.isAssignableFrom(c) ? "datetime" : c == Boolean.class ? "boolean" : "string");
            meta.getColumns().add(column);
        }
        return meta;
    }

    /** Page pageNo (from 1) of the form's records the filter text selects, by id; a row holds the columns' values. */
    public QingData getQingData(String appId, String formId, String filters, int pageNo, int pageSize) {
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(formId);
        // A null filter gives a null filter array for both queries.
        QFilter filter = getQFilter(formId, filters);
        QFilter[] qFilters = filter == null ? null : new QFilter[]{filter};
        QingData data = new QingData();
        for (IDataEntityProperty p : fields(type)) {
            data.getColumns().add(p.getName());
        }
        String pk = type.getPrimaryKey().getName();
        // Example: pageNo 3 and pageSize 20 give from 40, so up to 60 rows are read ordered by
        // primary key and rows 40 to 59 are kept; pageNo 0 or below starts at 0.
        int from = Math.max(0, (pageNo - 1) * pageSize);
        DynamicObjectCollection rows = QueryServiceHelper.query(type.getName(), String.join(",", data.getColumns()), qFilters,
                pk, from + Math.max(0, pageSize));
        for (int i = from; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Object[] values = new Object[data.getColumns().size()];
            for (int j = 0; j < values.length; j++) {
                // Values are read by position, which matches the order of the selected columns.
                values[j] = row.get(j);
            }
            data.getRows().add(values);
        }
        // The total comes from a second query of primary keys under the same filter, so it counts
        // all matches, not just this page.
        data.setTotal(QueryServiceHelper.query(type.getName(), pk, qFilters).size());
        return data;
    }

    /** The QFilter of a filter text ("amount GT 5 AND level EQ 'A'") on the form's fields; null when blank. */
    public QFilter getQFilter(String formId, String filterStr) {
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(formId);
        // Parsing happens before checking, so an unknown field fails before any query runs.
        QFilter filter = RestFilterParser.parse(filterStr);
        checkFields(type, filter);
        return filter;
    }

    private static void checkFields(MainEntityType type, QFilter filter) {
        if (filter == null) {
            return;
        }
        // Only the part before the first dot is checked, so a path like customer.name passes when
        // the form has customer; nested filters are checked the same way.
        if (type.findProperty(filter.getProperty().split("\\.")[0]) == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段 %s 不存在", "NoCodeQingServiceImpl_0", "bos-nocode"),
                    filter.getProperty()));
        }
        filter.getNests().forEach(nest -> checkFields(type, nest));
    }

    /** The head's stored fields, the key first. */
    private static List<IDataEntityProperty> fields(MainEntityType type) {
        List<IDataEntityProperty> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            // Only properties that ORM stores are kept, so unstored properties never become
            // columns.
            if (ORM.isStored(p)) {
                fields.add(p);
            }
        }
        return fields;
    }
}
