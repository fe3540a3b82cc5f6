// Stand-in for the host platform's validation of an operation: its rule type and description.
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class Validation {
    private String id;
    private String ruleType;
    private LocaleString description;
    private boolean enabled;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getRuleType() { return ruleType; }
    public void setRuleType(String ruleType) { this.ruleType = ruleType; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
