// Stand-in for the host platform's no-code role of an app.
package kd.bos.permission.nocode.model;

public class Role {
    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
