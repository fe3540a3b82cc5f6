// Stand-in for the host platform's runtime configuration of a form: its entity.
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The number of the entity the form works on. */
    public String getEntityTypeId() {
        return entityTypeId;
    }
}
