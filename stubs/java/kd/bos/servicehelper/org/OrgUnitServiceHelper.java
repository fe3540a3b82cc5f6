// Stand-in for the host platform's organization service over bos_org rows (each with an optional parent
// org): the root org (the request context's org, created on first use when there is no org yet) and
// subordinate orgs.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgUnitServiceHelper {

    /** The org without parent; with no org at all, the request context's org is made the root. */
    public static long getRootOrgId() {
        DynamicObject root = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("parent", "=", null)});
        if (root != null) {
            return root.getLong("id");
        }
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", RequestContext.get().getOrgId());
        org.set("number", String.valueOf(RequestContext.get().getOrgId()));
        org.set("name", new LocaleString("根组织"));
        SaveServiceHelper.save(new DynamicObject[]{org});
        return RequestContext.get().getOrgId();
    }

    /** For each org: the orgs below it at any depth (and itself when includeSelf). The view is not used. */
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id, parent", null)) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("id"));
        }
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long org : orgIds) {
            List<Long> all = new ArrayList<>();
            if (includeSelf) {
                all.add(org);
            }
            List<Long> todo = new ArrayList<>(children.getOrDefault(org, new ArrayList<>()));
            while (!todo.isEmpty()) {
                Long o = todo.remove(0);
                if (!all.contains(o)) {
                    all.add(o);
                    todo.addAll(children.getOrDefault(o, new ArrayList<>()));
                }
            }
            result.put(org, all);
        }
        return result;
    }
}
