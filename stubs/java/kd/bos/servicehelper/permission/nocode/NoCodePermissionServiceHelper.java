// Stand-in for the host platform's no-code permission service: roles of an app and their permissions,
// kept in H2 (t_perm_nocoderole: id, app, name and the permissions as JSON).
package kd.bos.servicehelper.permission.nocode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;

public class NoCodePermissionServiceHelper {

    private static void createTable() {
        DB.execute(DBRoute.basedata, "create table if not exists t_perm_nocoderole (fid varchar(36) primary key,"
                + " fappid varchar(36), fname varchar(200), fperm clob)");
    }

    public static List<Role> getRoleByAppId(String appId) {
        createTable();
        return DB.query(DBRoute.basedata, "select fid from t_perm_nocoderole where fappid = ? order by fid",
                new Object[]{appId}, rs -> {
                    List<Role> roles = new ArrayList<>();
                    while (rs.next()) {
                        Role role = new Role();
                        role.setId(rs.getString(1));
                        roles.add(role);
                    }
                    return roles;
                });
    }

    /** The role's permissions; a role without any stored gets the whole app. */
    public static RolePerm getRolePerm(String roleId) {
        createTable();
        String json = DB.query(DBRoute.basedata, "select fperm from t_perm_nocoderole where fid = ?",
                new Object[]{roleId}, rs -> rs.next() ? rs.getString(1) : null);
        RolePerm perm = json == null ? new RolePerm() : JSON.parseObject(json, RolePerm.class);
        perm.setRoleId(roleId);
        return perm;
    }

    public static void saveRolePerm(RolePerm perm) {
        createTable();
        DB.update(DBRoute.basedata, "update t_perm_nocoderole set fperm = ? where fid = ?",
                new Object[]{JSON.toJSONString(perm), perm.getRoleId()});
    }

    /**
     * The fields of the form (by number or id) the user may not use, by permission item id: those
     * that every role of the form's app hides (a role of use type ALL hides none). The stand-in's
     * one user holds every role of the app.
     */
    public static Map<String, Set<String>> getNoPermProperties(long userId, String formId) {
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        String number = id == null ? formId : MetadataDao.getNumberById(id);
        Map<String, Set<String>> noPerms = null;
        for (Role role : getRoleByAppId(id == null ? null : MetadataDao.getAppIdByFormId(id))) {
            RolePerm perm = getRolePerm(role.getId());
            EntityPerm entityPerm = perm.getAppUseType() == AppUseTypeEnum.CUSTOM ? perm.getEntityNumberPermMap().get(number) : null;
            Map<String, Set<String>> hides = new HashMap<>();
            if (entityPerm != null) {
                entityPerm.getPermItemMap().forEach((item, permItem) -> hides.put(item, new HashSet<>(permItem.getNoPermProperties())));
            }
            if (noPerms == null) {
                noPerms = hides;
            } else {
                noPerms.keySet().retainAll(hides.keySet());
                noPerms.forEach((item, fields) -> fields.retainAll(hides.get(item)));
            }
        }
        return noPerms == null ? new HashMap<>() : noPerms;
    }
}
