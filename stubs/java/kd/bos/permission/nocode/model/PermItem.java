// Stand-in for the host platform's permission item of a role on a form: the fields it hides.
package kd.bos.permission.nocode.model;

import java.util.HashSet;
import java.util.Set;

public class PermItem {
    private Set<String> noPermProperties = new HashSet<>();

    public Set<String> getNoPermProperties() { return noPermProperties; }
    public void setNoPermProperties(Set<String> noPermProperties) { this.noPermProperties = noPermProperties; }
}
