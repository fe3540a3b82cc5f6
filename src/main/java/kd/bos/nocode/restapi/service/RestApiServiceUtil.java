package kd.bos.nocode.restapi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What the REST services share: the form's runtime type, and the records, fields and order a
 * request names.
 */
public class RestApiServiceUtil {

    /**
     * The resource project under which ResManager looks up the localized messages.
     */
    static final String PROJECT = "bos-nocode-restapi";

    /**
     * The runtime type of the form (by number or id); "表单不存在" when there is none.
     */
    public static MainEntityType getEntityType(String formId) {
        try {
            // Only KDBizException is reported as "表单不存在"; any other error passes through
            // unchanged.
            return EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));
        } catch (KDBizException e) {
            throw new RestApiException(ResManager.loadKDString("表单不存在", "RestApiServiceUtil_0", PROJECT));
        }
    }

    /**
     * The request's filter text, its "search" text (some text field of the record contains it) and
     * the ids as filters on the type. Each field a filter names must be one of the type's (a dotted
     * name: its first part), and each id compared with an id.
     */
    public static QFilter[] getFilters(RestApiRequest<?> request, List<String> ids, MainEntityType type) {
        List<QFilter> filters = new ArrayList<>(3);
        // Null means the request has no filter, and then none is added.
        QFilter filter = RestFilterParser.parse(request.getFilter());
        if (filter != null) {
            // The fields are checked before use so an unknown field is reported by name, not as a
            // failed query.
            checkFields(filter, type);
            filters.add(filter);
        }
        String search = getParameter(request.getHttpQueryString(), "search");
        if (StringUtils.isNotBlank(search)) {
            // "id in ()" matches nothing: without text fields no record contains the text.
            QFilter match = new QFilter(type.getPrimaryKey().getName(), "in", Collections.emptyList());
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof TextProp) {
                    // The text is trimmed, and each text field is ORed onto the empty match.
                    match.or(QFilter.like(p.getName(), search.trim()));
                }
            }
            filters.add(match);
        }
        if (ids != null && !ids.isEmpty()) {
            // Converting here refuses a bad id before any query runs.
            filters.add(new QFilter(type.getPrimaryKey().getName(), "in", toPkValues(ids, type)));
        }
        return filters.toArray(new QFilter[0]);
    }

    /** The ids as values of the type's primary key; an id that is not one is refused. */
    public static List<Object> toPkValues(List<?> ids, MainEntityType type) {
        // The element type is left open so filter values of any type can be checked too.
        List<Object> pks = new ArrayList<>(ids.size());
        for (Object id : ids) {
            pks.add(toPkValue(id, type));
        }
        return pks;
    }

    public static Object toPkValue(Object id, MainEntityType type) {
        try {
            // Only NumberFormatException is reported as a bad id, e.g. "abc" for a numeric key.
            return NcEntityTypeUtil.convertPKValueType(type, id);
        } catch (NumberFormatException e) {
            throw new RestApiException(String.format(ResManager.loadKDString("记录 id “%s” 不正确", "RestApiServiceUtil_1", PROJECT), id));
        }
    }

    /** The keys of the records that pass the filters, in the order given. */
    public static List<Object> queryPkValues(MainEntityType type, QFilter[] filters, String orderBy) {
        String pkName = type.getPrimaryKey().getName();
        List<Object> pks = new ArrayList<>();
        // Only the key column is read; records are loaded later, page by page.
        for (DynamicObject row : QueryServiceHelper.query(type.getName(), pkName, filters, orderBy)) {
            pks.add(row.get(pkName));
        }
        return pks;
    }

    /**
     * The order text ("amount desc, customer") checked against the type's fields; blank gives the
     * newest record first.
     */
    public static String getOrderBy(String orderBy, MainEntityType type) {
        if (StringUtils.isBlank(orderBy)) {
            // For example "id desc" when the key is named "id".
            return type.getPrimaryKey().getName() + " desc";
        }
        // Each comma part must be one field with an optional asc or desc. "amount desc, customer"
        // passes. "amount up", "amount desc x" and an empty leading part such as ",a" are refused.
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words.length > 2 || !existField(type, words[0])
                    || (words.length == 2 && !"asc".equalsIgnoreCase(words[1]) && !"desc".equalsIgnoreCase(words[1]))) {
                throw new RestApiException(String.format(ResManager.loadKDString("排序条件 “%s” 不正确", "RestApiServiceUtil_2", PROJECT), part.trim()));
            }
        }
        // The text is returned as given, not rebuilt from the trimmed parts.
        return orderBy;
    }

    /** The selected fields in the order of the type's properties, then the others as given. */
    public static Set<String> sortSelect(Set<String> select, MainEntityType type) {
        Set<String> sorted = new LinkedHashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            // The form's order comes first, so columns follow the form, not the caller's set. For
            // example, select {amount, name, ref.no} on a form ordered name, amount gives name,
            // amount, ref.no.
            if (select.contains(p.getName())) {
                sorted.add(p.getName());
            }
        }
        // addAll keeps entries already present in place, so only names that are not properties are
        // appended, in the given order.
        sorted.addAll(select);
        return sorted;
    }

    /** The value of a query string parameter, its name in any case; null when absent. */
    public static String getParameter(Map<String, String> queryString, String name) {
        if (queryString != null) {
            for (Map.Entry<String, String> entry : queryString.entrySet()) {
                // The first match in the map's order wins when two keys differ only in case.
                if (name.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    private static void checkFields(QFilter filter, MainEntityType type) {
        if (!existField(type, filter.getProperty())) {
            throw new RestApiException(String.format(ResManager.loadKDString("过滤条件中的字段 %s 不存在", "RestApiServiceUtil_3", PROJECT),
                    filter.getProperty()));
        }
        if (filter.getProperty().equalsIgnoreCase(type.getPrimaryKey().getName()) && filter.getValue() != null) {
            // The values are converted only so a bad id is refused early; the converted list is
            // discarded.
            toPkValues(filter.getValue() instanceof List ? (List<?>) filter.getValue() : Collections.singletonList(filter.getValue()), type);
        }
        for (QFilter nest : filter.getNests()) {
            // Nested conditions are checked the same way, at any depth.
            checkFields(nest, type);
        }
    }

    /** True when the name (a dotted one: its first part; "ref_id": the reference) is a property of the type. */
    private static boolean existField(MainEntityType type, String name) {
        // Only the first part of a dotted name is checked, e.g. "customer.name" checks "customer".
        String head = name.split("\\.")[0];
        // Spaces, quotes, brackets or an empty name fail here, so such text never passes as a
        // field name.
        if (!head.matches("[A-Za-z_]\\w*")) {
            return false;
        }
        return type.getProperty(head) != null
                || (head.toLowerCase().endsWith("_id") && type.getProperty(head.substring(0, head.length() - 3)) != null);
    }

    /** The result item of a record: its place, its id, and the error when it has one. */
    static RestBaseFilterItemData item(int index, Object pk, String error) {
        RestBaseFilterItemData item = new RestBaseFilterItemData();
        item.setBillIndex(index);
        item.setId(pk);
        item.setBillStatus(error == null);
        if (error != null) {
            item.getErrors().add(error);
        }
        return item;
    }

    static String notFound(Object id) {
        return String.format(ResManager.loadKDString("id 为 %s 的记录不存在", "RestApiServiceUtil_4", PROJECT), id);
    }

    /** An error item for each asked id that no record found has, at its place among the asked ids. */
    static void addMissing(List<RestBaseFilterItemData> items, List<Object> asked, List<Object> pks) {
        for (int i = 0; i < asked.size(); i++) {
            // contains uses equals, so asked and pks must hold the same key type, which toPkValues
            // gives.
            if (!pks.contains(asked.get(i))) {
                items.add(item(i + 1, asked.get(i), notFound(asked.get(i))));
            }
        }
    }
}
