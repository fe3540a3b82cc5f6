// Stand-in for the host platform's rule: id, source form, precondition, dependent fields and the
// actions taken when it holds; execute does the work.
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractRule {
    private String id;
    private String source;
    private String description;
    private String preCondition;
    private String depFldKeys;
    private List<Map<String, Object>> trueActions = new ArrayList<>();

    public abstract void execute(RuleExecuteContext executeContext);

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(String preCondition) {
        this.preCondition = preCondition;
    }

    public String getDepFldKeys() {
        return depFldKeys;
    }

    public void setDepFldKeys(String depFldKeys) {
        this.depFldKeys = depFldKeys;
    }

    public List<Map<String, Object>> getTrueActions() {
        return trueActions;
    }

    public void setTrueActions(List<Map<String, Object>> trueActions) {
        this.trueActions = trueActions;
    }
}
