// Stand-in for the host platform's reference-to-a-bill field property.
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp {

    private String billEntityId;

    /** The referenced bill's entity name. */
    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }
}
