// Stand-in for the host platform's reference to a field by key.
package kd.bos.metadata.form.rule;

public class FieldId {
    private String id;

    public FieldId() {
    }

    public FieldId(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
