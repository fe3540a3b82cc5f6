package kd.bos.nocode.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/**
 * Permission checks of the no-code platform.
 */
public class NoCodePermHelper {

    /**
     * The entity of shared links: a record whose id is the share id.
     */
    private static final String SHARE_ENTITY = "bos_nocode_share";

    /**
     * A share id is valid while its share record exists.
     */
    public static boolean isValidShareId(String shareId) {
        // Blank ids are refused before the query, so an empty or whitespace id never reaches the
        // share table.
        if (StringUtils.isBlank(shareId)) {
            return false;
        }
        return QueryServiceHelper.exists(SHARE_ENTITY, new QFilter[]{new QFilter("id", "=", shareId)});
    }

    /**
     * Throws unless the current user manages the platform. The platform managers are the user ids
     * in the system property nocode.platmanagers (comma separated); without it, the request
     * context's user.
     */
    public static void verifyPlatManage() {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        // Entries are trimmed before comparing, so "1, 7" matches user 7; when the property is
        // absent the fallback is the current user's own id, which the loop always matches.
        String managers = System.getProperty("nocode.platmanagers", userId);
        for (String manager : managers.split(",")) {
            if (manager.trim().equals(userId)) {
                return;
            }
        }
        // checkFuncPermInNoCode relies on this exception type to turn the check into a boolean.
        throw new KDBizException(ResManager.loadKDString("无平台管理权限", "NoCodePermHelper_0", "bos-nocode"));
    }

    /**
     * Whether the current user holds the function permission on the form: platform managers hold
     * every one.
     */
    public static boolean checkFuncPermInNoCode(FuncPermItemEnum item, String formId) {
        try {
            verifyPlatManage();
            return true;
        } catch (KDBizException e) {
            // Only KDBizException is turned into false; any other exception from the check reaches
            // the caller.
            return false;
        }
    }

    /** The fields of the form the current user may not see. */
    public static Set<String> getNoViewFieldPermSet(String formId) {
        return getNoFieldPermSet(FuncPermItemEnum.view, formId);
    }

    /** The fields of the form the current user may not edit. */
    public static Set<String> getNoEditFieldPermSet(String formId) {
        return getNoFieldPermSet(FuncPermItemEnum.edit, formId);
    }

    /** The fields of the form the current user may not fill in on a new record. */
    public static Set<String> getNoInputFieldPermSet(String formId) {
        return getNoFieldPermSet(FuncPermItemEnum.input, formId);
    }

    private static Set<String> getNoFieldPermSet(FuncPermItemEnum item, String formId) {
        // The map is keyed by the ids of FuncPermItemEnum items, one set of field keys per item.
        Map<String, Set<String>> noPerms = NoCodePermissionServiceHelper.getNoPermProperties(RequestContext.get().getCurrUserId(), formId);
        // An item with no entry gives a new empty set, meaning no field of that kind is
        // restricted.
        return noPerms.getOrDefault(item.getId(), new HashSet<>());
    }
}
