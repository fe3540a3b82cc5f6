// Stand-in for the host platform's operations of an entity: the operation definition of each
// operation type (save, delete, submit, ...), null where the entity has none of that type.
package kd.bos.entity.operate;

import java.util.HashMap;
import java.util.Map;

public class Operations {

    private final Map<String, Map<String, Object>> byType;

    /**
     * Definitions by operation type, e.g. "save" to the save operation's definition.
     */
    public Operations(Map<String, Map<String, Object>> byType) {
        this.byType = new HashMap<>(byType);
    }

    public Map<String, Object> getSave() {
        return byType.get("save");
    }

    public Map<String, Object> getDelete() {
        return byType.get("delete");
    }

    public Map<String, Object> getSubmit() {
        return byType.get("submit");
    }

    public Map<String, Object> getUnSubmit() {
        return byType.get("unsubmit");
    }

    public Map<String, Object> getAudit() {
        return byType.get("audit");
    }

    public Map<String, Object> getUnAudit() {
        return byType.get("unaudit");
    }
}
