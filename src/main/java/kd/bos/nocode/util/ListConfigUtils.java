/*
 * Builds and filters the list-view configuration of a no-code form: the columns (list items) a
 * list shows, their grouping tree, the fields to select and the sort clause. Column maps come from
 * getDirectFields, which picks an entity's displayable properties. addExtraFields then enriches
 * them with field type, options, formats and edit status, read from the form's entity metadata and
 * permission sets. getListTreeConfig attaches each column to the group container that holds it in
 * the form's client layout, inserts group rows and nests everything under the root marker "0".
 * Query helpers key saved configs by app, form and user, and further builders return fixed column
 * sets for workflow approver pickers.
 */
package kd.bos.nocode.util;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.constant.FieldStatusEnum;
import kd.bos.nocode.ext.constant.ValueMapItemVO;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextAreaField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.entity.helper.DispProp;
import kd.bos.nocode.ext.pojo.NoCodeFilterField;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.ext.util.ComboItemUtils;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.metadata.IDateFormatSupport;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.restapi.api.model.ListFilterRequestBO;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers; the private constructor blocks instances.
 */
public class ListConfigUtils {


    /**
     * Map key holding a column's field key in every list item map; also read as the sort field key
     * by buildOrderInfo.
     */
    public static final String NUMBER = "number";
    public static final String LIST_ITEM_CONFIG = "listItemConfig";
    public static final String LIST_TREE_CONFIG = "listTreeConfig";
    public static final String LIST_FILTER_CONFIG = "listFilterConfig";
    /**
     * Map key for a column's parent group number, set by getListTreeConfig and read by
     * buildListTreeConfig.
     */
    private static final String PARENT = "parent";
    /**
     * Parent value for top-level columns and groups; buildListTreeConfig returns only items whose
     * parent equals it.
     */
    private static final String ROOT_PARENT_NUMBER = "0";

    private ListConfigUtils() {
    }


    /**
     * Design-time configs are stored under user id 0 rather than the current user. Every other
     * environment code, including one that matches no constant, resolves to the user of the
     * current request.
     */
    public static long getDBUserIdByEnv(String env) {
        NoCodeEnvironmentEnum noCodeEnvironmentEnum = NoCodeEnvironmentEnum.getByCode(env);
        if (noCodeEnvironmentEnum == NoCodeEnvironmentEnum.DESIGN) {
            return 0L;
        } else {
            return RequestContext.get().getCurrUserId();
        }
    }

    /**
     * Same rule as the string variant, for an already resolved enum; a null env counts as
     * non-design.
     */
    public static long getDBUserIdByEnv(NoCodeEnvironmentEnum env) {
        if (env == NoCodeEnvironmentEnum.DESIGN) {
            return 0L;
        } else {
            return RequestContext.get().getCurrUserId();
        }
    }

    /**
     * Produces one equality filter each on app id, form id and user id, so a stored config row
     * matches only when all three agree, e.g. app "a1", form "f1", user 0 for design data.
     */
    public static QFilter[] getQFilters(String appId, String formId, long userId) {
        QFilter appFilter = new QFilter("appid", "=", appId);
        QFilter formFilter = new QFilter("formid", "=", formId);
        QFilter userFilter = new QFilter("userid", "=", userId);
        return new QFilter[]{appFilter, formFilter, userFilter};
    }

    /**
     * Unlike getQFilterByEnv, the runtime user here comes from the request context rather than
     * from a request object.
     */
    public static QFilter[] getQFiltersByEnv(String appId, String formId, NoCodeEnvironmentEnum env) {
        if (env == NoCodeEnvironmentEnum.DESIGN) {
            return getQFilters(appId, formId, 0L);
        } else {
            return getQFilters(appId, formId, RequestContext.get().getCurrUserId());
        }
    }

    /**
     * Takes the user id carried by the request object, which need not be the context user.
     */
    public static QFilter[] getRuntimeQFilter(ListFilterRequestBO requestBO) {
        return getQFilters(requestBO.getAppId(), requestBO.getFormId(), requestBO.getUserId());
    }

    public static QFilter[] getDesignQFilter(ListFilterRequestBO requestBO) {
        return getQFilters(requestBO.getAppId(), requestBO.getFormId(), 0L);
    }

    /**
     * Matches the design code case-insensitively; any other string, including null, gives the
     * runtime filter.
     */
    public static QFilter[] getQFilterByEnv(ListFilterRequestBO requestBO, String env) {
        if (NoCodeEnvironmentEnum.DESIGN.getCode().equalsIgnoreCase(env)) {
            return getDesignQFilter(requestBO);
        } else {
            return getRuntimeQFilter(requestBO);
        }
    }


    /**
     * 清除隐藏、不存在或无查看权限的字段
     *
     * @param formId
     * @param rows
     */
    public static void clearNoExistField(String formId, List<Map<String, Object>> rows) {
        clearNoExistField(formId, rows, "fieldName");
    }


    /**
     * Removes rows in place through the iterator, so the caller's list shrinks. A row goes when
     * its field is hidden on the form, is not a property of the resolved entity, or lacks view
     * permission for the current user; any one of the three is enough. A null or empty list
     * returns at once without loading metadata.
     */
    public static void clearNoExistField(String formId, List<Map<String, Object>> rows, String fieldNameKey) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        Iterator<Map<String, Object>> iterator = rows.iterator();
        // Hidden fields are looked up by the incoming formId, while metadata and permissions use
        // the resolved entity number.
        List<String> hideFields = FormMetadataUtils.getHideFields(formId, true);
        Set<String> noViewFieldPermSet = NoCodePermHelper.getNoViewFieldPermSet(entityNumber);
        while (iterator.hasNext()) {
            Map<String, Object> row = iterator.next();
            // The field name is read under the caller's key, "fieldName" by default, so the same
            // filter serves differently shaped rows.
            String fieldName = (String) row.get(fieldNameKey);
            if (hideFields.contains(fieldName)) {
                iterator.remove();
                continue;
            }

            if (!NcEntityTypeUtil.existProperty(dt, fieldName)) {
                iterator.remove();
                continue;
            }
            if (noViewFieldPermSet.contains(fieldName)) {
                iterator.remove();
            }
        }


    }

    public static Map<String, IDataEntityProperty> getDirectFields(String formId) {
        return getDirectFields(formId, false);
    }

    public static Map<String, IDataEntityProperty> getDirectFields(String formId, boolean expandRefBill) {
        return getDirectFields(formId, expandRefBill, new ArrayList<>());
    }

    /**
     * With no keys, falls back to the entity's display properties in their default order.
     * Otherwise it returns properties in the order of the keys given and silently drops keys the
     * entity lacks, e.g. ["b","x","a"] on an entity without x gives [b, a].
     */
    private static List<IDataEntityProperty> sortAndFilterProperties(String formId, List<String> fieldKeys) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));
        if (fieldKeys.isEmpty()) {
            return NcEntityTypeUtil.getDisplayProperties(dt);
        }

        List<IDataEntityProperty> props = new ArrayList<>();
        for (String fieldKey : fieldKeys) {
            DynamicProperty prop = dt.getProperty(fieldKey);
            if (prop != null) {
                props.add(prop);
            }
        }
        return props;
    }


    /**
     * Throws RestApiException when the resolved entity does not exist. Returns an
     * insertion-ordered map from column key to property. With expandRefBill, a reference-bill
     * field is kept under its own name and followed by its displayed sub-properties under
     * "field.sub" keys, e.g. "customer.name". Sub-properties pass the same checkProperty filter
     * against the main form's hidden list.
     */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId, boolean expandRefBill, List<String> fieldKeys) {
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        if (!NcEntityTypeUtil.isFormExist(entityNumber)) {
            throw new RestApiException("表单不存在");
        }

        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        List<IDataEntityProperty> properties = sortAndFilterProperties(formId, fieldKeys);

        // LinkedHashMap keeps the column order produced by sortAndFilterProperties.
        Map<String, IDataEntityProperty> newFields = new LinkedHashMap<>(properties.size());
        List<String> hideFields = FormMetadataUtils.getHideFields(dt.getName(), true);
        for (IDataEntityProperty property : properties) {
            String fieldName = property.getName();
            boolean isValid = checkProperty(hideFields, property, newFields);
            if (!isValid) {
                continue;
            }
            // Only the subfields listed in getPropsDisplay are expanded; the referenced bill's
            // other properties are skipped.
            if (property instanceof NoCodeRefBillProp && expandRefBill) {
                newFields.put(fieldName, property);
                NoCodeRefBillProp prop = (NoCodeRefBillProp) property;
                List<IDataEntityProperty> props = prop.getBillEntityType().getProperties();
                for (IDataEntityProperty p : props) {
                    if (!prop.getPropsDisplay().contains(p.getName())) {
                        continue;
                    }
                    isValid = checkProperty(hideFields, p, newFields);

                    if (!isValid) {
                        continue;
                    }
                    newFields.put(prop.getName() + "." + p.getName(), p);
                }
            } else {
                newFields.put(fieldName, property);
            }
        }
        return newFields;
    }

    /**
     * Returns true only for a plain displayable field. Workflow lock status, hidden, system,
     * name-version entry, multilingual and advanced reference-table properties are rejected
     * outright. Entry properties are rejected too, but first go into newFields under their bare
     * name with putIfAbsent. An entry therefore still appears as a column, is never expanded, and
     * never overwrites a key already present.
     */
    private static boolean checkProperty(List<String> hideFields, IDataEntityProperty property, Map<String, IDataEntityProperty> newFields) {
        String fieldName = property.getName();
        if (WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY.equalsIgnoreCase(fieldName)) {
            return false;
        }
        if (hideFields.contains(fieldName)) {
            return false;
        }

        if (property instanceof IFieldHandle && ((IFieldHandle) property).isSysField()) {
            return false;
        }

        if (property instanceof NameVersionEntryProp) {
            return false;
        }
        if (property instanceof DynamicLocaleProperty) {
            //多语言字段不显示
            return false;
        }

        // 是否是高级引用单据字段
        if (property instanceof NoCodeRefBillTableProp) {
            return false;
        }

        if (property instanceof EntryProp) {
            newFields.putIfAbsent(fieldName, property);
            return false;
        }

        return true;
    }

    /**
     * 列表项配置
     *
     * @param formId
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getListItemConfig(String formId) {
        // The cached copy is always the unexpanded config built without a key list. An empty or
        // missing cache value counts as a miss and triggers a rebuild, which is then stored as
        // JSON.
        String cacheKey = String.format("nocode:listItemConfig:%s", formId);
        String listItemConfigStr = NoCodeCacheService.getInstance().get(cacheKey);
        if (StringUtils.isNotEmpty(listItemConfigStr)) {
            return SerializationUtils.fromJsonStringToList(listItemConfigStr, Map.class);
        }


        List<Map<String, Object>> listItemConfig = ListConfigUtils.getListItemConfig(formId, false);
        NoCodeCacheService.getInstance().put(cacheKey, SerializationUtils.toJsonString(listItemConfig));
        return listItemConfig;
    }

    public static List<Map<String, Object>> getListItemConfig(String formId, boolean expandRefBill) {
        return getListItemConfig(formId, expandRefBill, new ArrayList<>());
    }

    /**
     * Turns each field into a base column map via castToListItem; addExtraFields then fills type
     * and detail attributes onto those same maps in place.
     */
    public static List<Map<String, Object>> getListItemConfig(String formId, boolean expandRefBill, List<String> fieldKeys) {
        Map<String, IDataEntityProperty> fields = getDirectFields(formId, expandRefBill, fieldKeys);

        List<Map<String, Object>> listItemConfig = fields.entrySet().stream().
                map(ListConfigUtils::castToListItem).collect(Collectors.toList());

        addExtraFields(formId, listItemConfig);
        return listItemConfig;
    }

    /**
     * 树配置
     *
     * @param formId
     * @param listItemConfig 列表项配置
     * @param isShare
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getListTreeConfig(String formId, List<Map<String, Object>> listItemConfig, boolean isShare) {
        // Works on a filtered copy of the list, so the caller's list keeps its size and order,
        // though the shared item maps still gain "parent" and "children" keys. When isShare is
        // false, columns the user may not view are dropped first.
        listItemConfig = copyListItemConfig(formId, listItemConfig, isShare);
        //通过前端配置生成树的父子数据
        List<Map<String, Object>> formClientItems = NcEntityTypeUtil.getFormClientItems(formId);
        // Every column gets the id of the group container that directly encloses it in the client
        // layout, or "0" when it sits at top level or is absent from the layout.
        Map<String, String> key2ParentKey = getKey2ParentKey(formClientItems, ROOT_PARENT_NUMBER);
        for (Map<String, Object> listItem : listItemConfig) {
            listItem.put(PARENT, key2ParentKey.getOrDefault((String) listItem.get(NUMBER), ROOT_PARENT_NUMBER));
        }

        // 添加分组数据到 listItemConfig
        List<Map<String, Object>> groupItems = getGroupItems(formClientItems);
        // Each group row is inserted just before the first column whose parent is that group, so
        // it leads its members in the flat list. Groups come in layout order, outer before nested.
        // A group's own parent is set only in the next loop, so an inserted group is never
        // mistaken for a member when locating another group. A group with no direct column member
        // is not inserted.
        for (Map<String, Object> item : groupItems) {
            // 找到当前分组下的第一个字段项的位置
            int firstIndex = findFirstFieldItemIndex(listItemConfig, (String) item.get(NUMBER));
            if (firstIndex != -1) {
                // 插入分组项到该位置
                listItemConfig.add(firstIndex, item);
            }
        }

        // The group maps here are the same objects already placed in the list, so the tree build
        // sees these parent keys.
        for (Map<String, Object> groupItem : groupItems) {
            groupItem.put(PARENT, key2ParentKey.getOrDefault((String) groupItem.get(NUMBER), ROOT_PARENT_NUMBER));
        }

        return buildListTreeConfig(listItemConfig);
    }

    /**
     * Linear scan returning the index of the first item whose parent equals the group number, or
     * -1 when none does.
     */
    private static int findFirstFieldItemIndex(List<Map<String, Object>> listItemConfig, String groupNumber) {
        for (int i = 0; i < listItemConfig.size(); i++) {
            Map<String, Object> item = listItemConfig.get(i);
            if (Objects.equals(groupNumber, item.get(PARENT))) {
                return i;
            }
        }
        return -1; // 如果没有找到，返回 -1
    }

    /**
     * Date-range columns are stored as "<key>_startdate" and "<key>_enddate", so they are dropped
     * when their base key is in the no-view set. For example, hides {"period"} removes both
     * "period_startdate" and "period_enddate".
     */
    private static List<Map<String, Object>> copyListItemConfig(String formId, List<Map<String, Object>> listItemConfig, boolean isShare) {
        List<Map<String, Object>> result = new ArrayList<>(listItemConfig.size());
        Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formId);
        for (Map<String, Object> listItem : listItemConfig) {
            String field = (String) listItem.get(NUMBER);
            // isShare 做分享时，用的是前端传的配置，这里的字段都会要，不是用的全量的配置要过滤掉隐藏的字段
            if (!isShare
                    && (
                    hides.contains(field) ||
                            (field.endsWith("_startdate") && hides.contains(field.replace("_startdate", ""))) ||
                            (field.endsWith("_enddate") && hides.contains(field.replace("_enddate", ""))))
            ) {
                continue;
            }
            result.add(listItem);
        }
        return result;
    }

    /**
     * Groups items by parent, gives each item a "children" list of the items naming it as parent
     * (empty when none), then returns only root-level items. Because the same map objects are
     * nested, the result is a full tree. Example: group g with parent "0" and columns a, b with
     * parent g yields [g{children:[a,b]}]. An item whose parent is not in the list appears nowhere
     * in the result.
     */
    private static List<Map<String, Object>> buildListTreeConfig(List<Map<String, Object>> listItemConfig) {
        Map<String, List<Map<String, Object>>> parent2Children = listItemConfig.stream()
                .collect(Collectors.groupingBy(e -> (String) e.get(PARENT)));
        listItemConfig.forEach(e -> e.put("children", parent2Children.getOrDefault((String) e.get(NUMBER), new ArrayList<>(0))));

        return listItemConfig.stream().filter(e -> e.get(PARENT).equals(ROOT_PARENT_NUMBER)).collect(Collectors.toList());
    }

    /**
     * Depth-first walk of the layout, collecting group-container rows with number, localized
     * caption and type "group". Nested groups follow their enclosing group, and non-group entries
     * are not descended into. The caption is read from the "text" map under the current locale
     * string, so a missing translation gives a null name.
     */
    private static List<Map<String, Object>> getGroupItems(List<Map<String, Object>> formClientItems) {
        List<Map<String, Object>> groupItems = new ArrayList<>();
        // 遍历表单字段，查找类型为 groupcontainer 的项
        for (Map<String, Object> formClientItem : formClientItems) {
            if ("groupcontainer".equalsIgnoreCase((String) formClientItem.get("type"))) {
                // 获取分组的 ID 和名称
                String key = (String) formClientItem.get("id");
                String name = (String) ((Map<String, Object>) formClientItem.get("text")).get(Lang.get().getLocale().toString());
                // 创建 listItem 映射
                Map<String, Object> item = new HashMap<>();
                item.put(NUMBER, key);
                item.put("name", name);
                item.put("type", "group");
                // 将 listItem 添加到 groupItems 列表
                groupItems.add(item);
                groupItems.addAll(getGroupItems((List<Map<String, Object>>) formClientItem.get("items")));
            }
        }
        return groupItems;
    }

    /**
     * Maps every layout entry id to the id of the group directly containing it, starting with
     * parentKey at the top level. Date-range fields are registered under both derived keys instead
     * of their id, so "period" inside group g gives period_startdate→g and period_enddate→g.
     * Entries without an id are skipped. A group's own id maps to its parent, and its children map
     * to it through recursion.
     */
    private static Map<String, String> getKey2ParentKey(List<Map<String, Object>> formClientItems, String parentKey) {
        Map<String, String> key2ParentKey = new HashMap<>(64);
        for (Map<String, Object> formClientItem : formClientItems) {
            String key = (String) formClientItem.get("id");
            if (StringUtils.isBlank(key)) {
                continue;
            }
            String fieldType = (String) formClientItem.get("FieldType");
            if (NoCodeDateRangeField.class.getSimpleName().equalsIgnoreCase(fieldType)) {
                key2ParentKey.put(key + "_startdate", parentKey);
                key2ParentKey.put(key + "_enddate", parentKey);
            } else {
                key2ParentKey.put(key, parentKey);
            }
            if ("groupcontainer".equalsIgnoreCase((String) formClientItem.get("type"))) {
                key2ParentKey.putAll(getKey2ParentKey((List<Map<String, Object>>) formClientItem.get("items"), key));
            }
        }
        return key2ParentKey;
    }

    public static Set<String> sureSelectSet(String entityNumber) {
        return sureSelectSet(entityNumber, new ArrayList<>());
    }

    /**
     * Builds the select field set: the primary key first, then each column from getDirectFields
     * that skip does not exclude. Names are joined with commas, split back and collected into a
     * HashSet, so order is lost and duplicates collapse; pk "id" with fields name and id yields
     * {"id","name"}.
     */
    public static Set<String> sureSelectSet(String entityNumber, List<String> fieldKeys) {
        Map<String, IDataEntityProperty> directFields = ListConfigUtils.getDirectFields(entityNumber, false, fieldKeys);
        StringBuilder sb = new StringBuilder();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ISimpleProperty primaryKeyProp = mainEntityType.getPrimaryKey();
        sb.append(primaryKeyProp.getName());
        for (IDataEntityProperty property : directFields.values()) {
            if (skip(primaryKeyProp, property)) {
                continue;
            }
            sb.append(",").append(property.getName());
        }
        String[] splitFields = sb.toString().split(",");
        Set<String> selectSet = new HashSet<>(splitFields.length);
        Collections.addAll(selectSet, splitFields);
        return selectSet;
    }

    /**
     * Returns true when a property should be left out of the select list. Attachments and entries
     * are tested first, so they are kept even if they would also fall under the broader
     * DataEntityProperty or DynamicCollectionProperty check. The primary key is skipped because
     * sureSelectSet adds it up front.
     */
    public static boolean skip(ISimpleProperty primaryKeyProp, IDataEntityProperty property) {
        if (property instanceof NoCodeAttachmentProp) {
            return false;
        }
        if (property instanceof EntryProp) {
            return false;
        }
        //移除business properties
        if (property instanceof DataEntityProperty || property instanceof DynamicCollectionProperty) {
            return true;
        }
        if (property.equals(primaryKeyProp)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the base column map with key, caption, display true and locked false. Captions of
     * expanded "ref.sub" columns are prefixed with the referenced bill's display name, e.g.
     * "Customer" and "Name" give "Customer.Name". A null display name leaves an empty caption.
     */
    public static Map<String, Object> castToListItem(Map.Entry<String, IDataEntityProperty> entry) {
        Map<String, Object> listItem = new HashMap<>(4);
        listItem.put(NUMBER, entry.getKey());
        LocaleString displayName = entry.getValue().getDisplayName();
        String caption = "";
        if (Objects.nonNull(displayName)) {
            caption = displayName.getLocaleValue();
        }
        if (entry.getKey().contains(".")) {
            if (entry.getValue().getParent() instanceof NoCodeBillEntityType) {
                caption = entry.getValue().getParent().getDisplayName().getLocaleValue() + '.' + caption;
            }
        }

        listItem.put("name", caption);
        listItem.put("display", true);
        listItem.put("locked", false);
        return listItem;
    }

    /**
     * Wraps each column in a DispProp holding key and caption, lets addExtraFieldsForRefBill fill
     * in details, then copies those details back onto the column maps by key. Columns absent from
     * the entity metadata, such as expanded "ref.sub" keys, keep DispProp defaults for every
     * copied attribute.
     */
    private static void addExtraFields(String formId, List<Map<String, Object>> fields) {
        JSONArray dispProps = new JSONArray(fields.size());
        fields.stream().map(ListConfigUtils::wrap2DispProp).forEach(dispProps::add);
        ListConfigUtils.addExtraFieldsForRefBill(formId, dispProps);
        // Keys are unique here because every column key came from the map built by
        // getDirectFields.
        Map<String, DispProp> number2DispProp = dispProps.stream().collect(Collectors.toMap(e -> ((DispProp) e).getProperyKey(), e -> (DispProp) e));
        fields.forEach(f -> {
            String number = (String) f.get(NUMBER);
            DispProp dispProp = number2DispProp.get(number);

            f.put("type", dispProp.getType());
            f.put("items", dispProp.getItems());
            f.put("isMulti", dispProp.isMulti());
            f.put("formatType", dispProp.getFormatType());
            f.put("entityId", dispProp.getEntityId());
            f.put("displayProp", dispProp.getDisplayProp());
            f.put("filterFields", dispProp.getFilterFields());
            f.put("precision", dispProp.getPrecision());
            f.put("scale", dispProp.getScale());
            f.put("dataRange", dispProp.getDataRange());
            f.put("status", dispProp.getStatus());
            f.put("maxLength", dispProp.getMaxLength());
            f.put("innerTable", dispProp.isInnerTable());
        });
    }

    private static DispProp wrap2DispProp(Map<String, Object> itemMap) {
        String number = (String) itemMap.get(NUMBER);
        String name = (String) itemMap.get("name");
        DispProp dispProp = new DispProp();
        dispProp.setProperyKey(number);
        dispProp.setPropertyCaption(name);
        return dispProp;
    }

    /**
     * Reads the form's entity metadata, indexes its items by key, then enriches each DispProp
     * whose key matches an item. The type is the item's lowercased class name, and further
     * attributes depend on the item kind. Because of the else-if chain, an item gets only the
     * first matching branch. Status is HIDDEN when the field is in the no-edit permission set,
     * otherwise the configured status or NORMAL. Unmatched entries are left untouched.
     */
    public static void addExtraFieldsForRefBill(String formId, JSONArray fields) {
        // Reassigned so metadata, status and permission lookups all use the real bill entity id.
        formId = NcEntityTypeUtil.getRealBillEntityId(formId);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        Map<String, EntityItem<?>> key2Item = new HashMap<>(entityItems.size());
        for (EntityItem<?> item : entityItems) {
            // A date-range field backs two list columns, so it is indexed under both its start and
            // end keys so that either column can find it.
            if (item instanceof NoCodeDateRangeField) {
                NoCodeDateRangeField dateRangeField = (NoCodeDateRangeField) item;
                key2Item.put(dateRangeField.getStartDateFieldKey(), item);
                key2Item.put(dateRangeField.getEndDateFieldKey(), item);
            } else {
                key2Item.put(item.getKey(), item);
            }
        }

        Map<String, String> fieldKey2Status = FormMetadataUtils.getFieldKey2Status(formId);
        Set<String> noEditFieldPermSet = NoCodePermHelper.getNoEditFieldPermSet(formId);
        fields.forEach(e -> {
            DispProp f = (DispProp) e;
            EntityItem<?> item = key2Item.get(f.getProperyKey());
            if (Objects.nonNull(item)) {
                f.setType(item.getClass().getSimpleName().toLowerCase());
                if (item instanceof ComboField) {
                    ComboField field = (ComboField) item;
                    f.setItems(ComboItemUtils.buildComboItemsVOByComboItems(field.getItems()));
                    // Only select-item fields within the combo branch carry a multi-select flag;
                    // other combos leave it unset.
                    if (item instanceof NoCodeSelectItemField) {
                        f.setMulti(((NoCodeSelectItemField) field).isMulti());
                    }
                } else if (item instanceof INoCodeRefBillField) {
                    INoCodeRefBillField field = (INoCodeRefBillField) item;
                    f.setEntityId(field.getBillEntityId());
                    f.setDisplayProp(field.getPropsDisplay());
                    f.setMulti(field.isMultiSelect());
                    // For multi-reference fields bound to a reference table, innerTable is true
                    // only when that table item exists and its source form is "1"; a blank table
                    // key leaves the flag unset.
                    if (item instanceof NoCodeMulRefBillField) {
                        String refTableKey = ((NoCodeMulRefBillField) item).getRefTableKey();
                        if (StringUtils.isNotEmpty(refTableKey)) {
                            NoCodeRefBillTable table = (NoCodeRefBillTable) key2Item.get(refTableKey);
                            f.setInnerTable(table != null && "1".equals(table.getSourceForm()));
                        }
                    }
                } else if (item instanceof IDateFormatSupport) {
                    f.setFormatType(((IDateFormatSupport) item).getFormatType());
                } else if (item instanceof NoCodeAttachmentUploadField) {
                    f.setFilterFields(getAttachmentFilterFields((NoCodeAttachmentUploadField) item));
                } else if (item instanceof NoCodeDecimalField) {
                    NoCodeDecimalField decimalField = (NoCodeDecimalField) item;
                    f.setPrecision(decimalField.getPrecision());
                    f.setScale(decimalField.getScale());
                    f.setDataRange(decimalField.getDataRange());
                } else if (item instanceof NoCodeTextAreaField) {
                    NoCodeTextAreaField textAreaField = (NoCodeTextAreaField) item;
                    f.setMaxLength(textAreaField.getMaxLength());
                }

                // Status and permissions are keyed by the list field key, so date-range columns
                // are reduced to their base key first.
                String fieldKey = getKey(f);
                if (noEditFieldPermSet.contains(fieldKey)) {
                    f.setStatus(FieldStatusEnum.HIDDEN.getCode());
                } else {
                    f.setStatus(fieldKey2Status.getOrDefault(fieldKey, FieldStatusEnum.NORMAL.getCode()));
                }

            }
        });
    }

    /**
     * For date-range types, the part from the last underscore on is cut, e.g. "period_startdate"
     * becomes "period"; any other key is returned unchanged. Callers set the type before calling.
     */
    private static String getKey(DispProp f) {
        if (f.getType().equalsIgnoreCase(NoCodeDateRangeField.class.getSimpleName().toLowerCase())) {
            //日期区间类型，将字段处理一下，还原成列表的fieldKey
            int lastIndex = f.getProperyKey().lastIndexOf("_");
            return f.getProperyKey().substring(0, lastIndex);
        }
        return f.getProperyKey();
    }


    /**
     * Builds three filter subfields for an attachment from index-aligned lists of suffix, caption
     * suffix and type. For key "file" captioned "Contract", the first is "file.fbasedataid.size",
     * named "Contract.大小", of type "nocodedecimalfield"; the name and type subfields follow as
     * text fields.
     */
    private static List<NoCodeFilterField> getAttachmentFilterFields(NoCodeAttachmentUploadField item) {
        List<String> subFieldSuffixList = Lists.newArrayList(".fbasedataid.size", ".fbasedataid.name", ".fbasedataid.type");
        List<String> subFieldSuffixNameList = Lists.newArrayList(".大小", ".名称", ".类型");
        List<String> subFieldSuffixTypeList = Lists.newArrayList(getTypeByClass(NoCodeDecimalField.class),
                getTypeByClass(NoCodeTextField.class),
                getTypeByClass(NoCodeTextField.class));

        List<NoCodeFilterField> targetFilterFields = new ArrayList<>(4);
        for (int i = 0; i < subFieldSuffixList.size(); i++) {
            String suffix = subFieldSuffixList.get(i);
            String suffixName = subFieldSuffixNameList.get(i);
            String suffixType = subFieldSuffixTypeList.get(i);
            NoCodeFilterField noCodeFilterField = new NoCodeFilterField();
            noCodeFilterField.setNumber(item.getKey() + suffix);
            noCodeFilterField.setName(item.getName().getLocaleValue() + suffixName);
            noCodeFilterField.setType(suffixType);
            targetFilterFields.add(noCodeFilterField);
        }

        return targetFilterFields;

    }

    /**
     * Lowercases the simple class name, e.g. NoCodeTextField gives "nocodetextfield", matching the
     * type strings set in addExtraFieldsForRefBill.
     */
    private static String getTypeByClass(Class<?> clazz) {
        return clazz.getSimpleName().toLowerCase();
    }


    /**
     * Unlike getDirectFields, this uses formId directly as the entity number and drops only hidden
     * and system fields, so entries, multilingual and lock-status fields remain.
     */
    public static Map<String, IDataEntityProperty> getAllFields(String formId) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        Map<String, IDataEntityProperty> fields = dt.getAllFields();
        Map<String, IDataEntityProperty> newFields = new LinkedHashMap<>(fields.size());
        List<String> hideFields = FormMetadataUtils.getHideFields(dt.getName(), true);
        for (IDataEntityProperty property : fields.values()) {
            String fieldName = property.getName();
            if (hideFields.contains(fieldName)) {
                continue;
            }

            if (property instanceof IFieldHandle && ((IFieldHandle) property).isSysField()) {
                continue;
            }

            newFields.put(fieldName, property);
        }
        return newFields;
    }

    /**
     * Joins per-field sort terms with commas, defaulting to "id desc" for a null or empty list;
     * e.g. [{number:"a", isAsc:false}, {number:"b"}] gives "a desc,b".
     */
    public static String buildOrderInfo(List<Map<String, Object>> orderInfo) {
        if (CollectionUtils.isEmpty(orderInfo)) {
            return "id desc";
        }
        return orderInfo.stream().map(ListConfigUtils::toComposite).collect(Collectors.joining(","));
    }

    /**
     * Accepts either "isAsc" or "asc". Either one set to false makes the term descending; a
     * missing or true flag gives ascending, written as the bare field key.
     */
    private static String toComposite(Map<String, Object> fieldSortInfo) {
        String number = (String) fieldSortInfo.get(NUMBER);
        if (fieldSortInfo.containsKey("isAsc")) {
            Boolean isAsc = (Boolean) fieldSortInfo.getOrDefault("isAsc", true);
            if (!isAsc) {
                return number + " desc";
            }
        }
        if (fieldSortInfo.containsKey("asc")) {
            Boolean isAsc = (Boolean) fieldSortInfo.getOrDefault("asc", true);
            if (!isAsc) {
                return number + " desc";
            }
        }
        return number;
    }


    /**
     * Fixed two text columns for the node approver picker; these lists bypass metadata and
     * permission filtering.
     */
    public static List<Map<String, Object>> getWfNodeApproverListConfig() {
        List<Map<String, Object>> listItemConfig = new ArrayList<>(2);
        listItemConfig.add(buildListItem("fieldName", "节点内容", NoCodeTextField.class.getSimpleName().toLowerCase()));
        listItemConfig.add(buildListItem("fieldType", "节点内容类型", NoCodeTextField.class.getSimpleName().toLowerCase()));
        return listItemConfig;
    }

    public static List<Map<String, Object>> getWfAppRoleApproverListConfig() {
        List<Map<String, Object>> listItemConfig = new ArrayList<>(2);
        listItemConfig.add(buildListItem("roleName", "角色名称", NoCodeTextField.class.getSimpleName().toLowerCase()));
        listItemConfig.add(buildListItem("roleDesc", "角色描述", NoCodeTextField.class.getSimpleName().toLowerCase()));
        return listItemConfig;
    }

    /**
     * The gender column's options are read from the "gender" combo property of the bos_user
     * entity, so they follow that entity's configured values.
     */
    public static List<Map<String, Object>> getWfUserApproverListConfig() {
        List<Map<String, Object>> listItemConfig = new ArrayList<>(16);

        listItemConfig.add(buildListItem("name", "员工姓名", "mulilangtextfield"));
        listItemConfig.add(buildListItem(NUMBER, "员工编号", "textfield"));


        List<ValueMapItem> comboItems = ((ComboProp) EntityMetadataCache.getDataEntityType("bos_user").getProperty("gender")).getComboItems();
        List<ValueMapItemVO> valueMapItemVOS = ComboItemUtils.buildComboItemsVO(comboItems);
        listItemConfig.add(buildListComboItem("gender", "性别", ComboField.class.getSimpleName().toLowerCase(), valueMapItemVOS));

        listItemConfig.add(buildListItem("phone", "手机", "textfield"));
        listItemConfig.add(buildListItem("email", "邮箱", "emailfield"));

        return listItemConfig;
    }


    /**
     * Fixed name and number columns for the organization approver picker.
     */
    public static List<Map<String, Object>> getWfOrgApproverListConfig() {
        List<Map<String, Object>> listItemConfig = new ArrayList<>(4);
        listItemConfig.add(buildListItem("name", "组织", "textfield"));
        listItemConfig.add(buildListItem(NUMBER, "组织编号", "textfield"));

        return listItemConfig;
    }


    /**
     * Minimal column map with key, caption and type only; unlike castToListItem, it sets no
     * display or locked flags.
     */
    private static Map<String, Object> buildListItem(String number, String name, String type) {
        Map<String, Object> listItem = new HashMap<>(16);
        listItem.put(NUMBER, number);
        listItem.put("name", name);
        listItem.put("type", type);
        return listItem;
    }

    /**
     * Adds the option list under "items", the same key addExtraFields uses for combo options.
     */
    private static Map<String, Object> buildListComboItem(String number, String name, String type, List<ValueMapItemVO> items) {
        Map<String, Object> listItem = buildListItem(number, name, type);
        listItem.put("items", items);
        return listItem;
    }

}
