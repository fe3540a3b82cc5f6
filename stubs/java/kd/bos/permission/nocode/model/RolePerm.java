// Stand-in for the host platform's permissions of a no-code role: its use type and its permissions per form.
package kd.bos.permission.nocode.model;

import java.util.HashMap;
import java.util.Map;

public class RolePerm {
    private String roleId;
    private AppUseTypeEnum appUseType = AppUseTypeEnum.ALL;
    private Map<String, EntityPerm> entityNumberPermMap = new HashMap<>();

    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public AppUseTypeEnum getAppUseType() { return appUseType; }
    public void setAppUseType(AppUseTypeEnum appUseType) { this.appUseType = appUseType; }
    public Map<String, EntityPerm> getEntityNumberPermMap() { return entityNumberPermMap; }
    public void setEntityNumberPermMap(Map<String, EntityPerm> entityNumberPermMap) { this.entityNumberPermMap = entityNumberPermMap; }
}
