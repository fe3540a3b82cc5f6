// Stand-in for the host platform's organisation field.
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
    public OrgField() {
        setBaseEntityId("bos_org");
    }
}
