// Stand-in for the host platform's group field: base data grouped through a group table.
package kd.bos.metadata.entity.businessfield;

public class GroupField extends BasedataField {
    private String groupTableName;

    public String getGroupTableName() { return groupTableName; }
    public void setGroupTableName(String groupTableName) { this.groupTableName = groupTableName; }
}
