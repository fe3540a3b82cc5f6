// Stand-in for the host platform's permissions of a role on one form, by permission item id.
package kd.bos.permission.nocode.model;

import java.util.HashMap;
import java.util.Map;

public class EntityPerm {
    private Map<String, PermItem> permItemMap = new HashMap<>();

    public Map<String, PermItem> getPermItemMap() { return permItemMap; }
    public void setPermItemMap(Map<String, PermItem> permItemMap) { this.permItemMap = permItemMap; }
}
