/*
 * Loads every record of a form and builds its tree in memory. execute indexes the records by
 * primary key. It splits them into top records and child lists keyed by parent key, using the
 * self-reference that getParentProperty picks. toNodes then turns one level into maps and recurses
 * into the child lists, counting the depth down.
 */
package kd.bos.nocode.restapi.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.TreeQueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tree query: a record's parent is the record its reference to the same form names (the field
 * "parent", else the first such reference). The top records (no parent, or one not found) come
 * first, each with its children under "children", down tree_deep levels below the top (-1: all
 * levels; 0: the top records only). A form without such a reference is all top records.
 */
public class TreeQueryRestApiServiceImpl implements TreeQueryRestApiService {

    private static final String CHILDREN = "children";

    @Override
    public RestApiServiceData<RestApiTreeQueryResult> execute(RestApiTreeQueryParam param) {
        MainEntityType type = RestApiServiceUtil.getEntityType(param.getFormId());
        // No filter and ordered by primary key, so the top records and each child list keep key
        // order.
        DynamicObject[] records = BusinessDataServiceHelper.load(type.getName(), null, null, type.getPrimaryKey().getName());
        IDataEntityProperty parentProp = getParentProperty(type);
        // Lets each parent key be checked against the loaded set. A parent key not in the set
        // makes its record a top record.
        Map<Object, DynamicObject> byPk = new HashMap<>(records.length);
        for (DynamicObject record : records) {
            byPk.put(record.getPkValue(), record);
        }
        List<DynamicObject> roots = new ArrayList<>();
        Map<Object, List<DynamicObject>> children = new HashMap<>();
        for (DynamicObject record : records) {
            // The reference's key is read from its "<name>_id" value. Without a self-reference,
            // every parentPk is null.
            Object parentPk = parentProp == null ? null : record.get(parentProp.getName() + "_id");
            if (parentPk == null || !byPk.containsKey(parentPk)) {
                roots.add(record);
            } else {
                children.computeIfAbsent(parentPk, k -> new ArrayList<>()).add(record);
            }
        }
        Set<String> select = RestApiServiceUtil.sortSelect(ListConfigUtils.sureSelectSet(type.getName()), type);
        // A missing tree_deep means 0, the top records only.
        int treeDeep = param.getTreeDeep() == null ? 0 : param.getTreeDeep();
        RestApiTreeQueryResult result = new RestApiTreeQueryResult();
        result.setRows(toNodes(roots, children, treeDeep, select, type));
        return RestApiServiceData.ofTrue(result);
    }

    private List<Map<String, Object>> toNodes(List<DynamicObject> records, Map<Object, List<DynamicObject>> children,
            int deep, Set<String> select, MainEntityType type) {
        // The maps come back in the order of records, and the loop below needs that: node i must
        // belong to record i.
        List<Map<String, Object>> nodes = PropertyHandleUtil.toMapListRoot(type.getName(), "$",
                records.toArray(new DynamicObject[0]), select);
        // A positive depth counts down to 0 at the last level. -1 never reaches 0, so recursion
        // goes on until a level has no children. While depth remains, a leaf still gets an empty
        // "children" list. At depth 0 the key is absent, so tree_deep 1 gives children without
        // their own "children".
        if (deep != 0) {
            for (int i = 0; i < nodes.size(); i++) {
                List<DynamicObject> below = children.getOrDefault(records.get(i).getPkValue(), new ArrayList<>(0));
                nodes.get(i).put(CHILDREN, toNodes(below, children, deep - 1, select, type));
            }
        }
        return nodes;
    }

    /**
     * Picks a complex property whose type is this form itself. The first match wins unless a later
     * one is named "parent". Returns null when there is no match.
     */
    private IDataEntityProperty getParentProperty(MainEntityType type) {
        IDataEntityProperty found = null;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicComplexProperty) {
                DynamicObjectType ref = ((DynamicComplexProperty) p).getComplexType();
                if (ref != null && type.getName().equalsIgnoreCase(ref.getName())
                        && (found == null || "parent".equalsIgnoreCase(p.getName()))) {
                    found = p;
                }
            }
        }
        return found;
    }
}
