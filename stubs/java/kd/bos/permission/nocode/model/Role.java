// Stand-in for the host platform's no-code role of an app.
package kd.bos.permission.nocode.model;

public class Role {
    private String id;
    private String appId;
    private String name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
