package kd.bos.nocode.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 无代码组织工具: the root organization and the long-number pattern of the orgs below it.
 */
public class NoCodeOrgServiceHelper {

    public static long getRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }

    /** A LIKE pattern for the long numbers under the root org: its number, "!", anything. */
    public static String getRootNumberSuffixLike() {
        DynamicObject root = BusinessDataServiceHelper.loadSingle(getRootOrgId(), "bos_org");
        // With a root number of 100 this gives 100!%, which matches 100!01 and any deeper long
        // number but not the root's own 100.
        return root.getString("number") + "!%";
    }
}
