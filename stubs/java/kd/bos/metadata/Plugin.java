// Stand-in for the host platform's plugin registration of a form or operation.
package kd.bos.metadata;

public class Plugin {
    private String className;
    private String description;
    private boolean enabled;

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
