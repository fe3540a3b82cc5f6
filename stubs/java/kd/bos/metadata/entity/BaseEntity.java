// Stand-in for the host platform's root entity of base data: its name and number fields.
package kd.bos.metadata.entity;

public class BaseEntity extends BillEntity {
    private String nameFieldId;
    private String numberFieldId;

    public String getNameFieldId() { return nameFieldId; }
    public void setNameFieldId(String nameFieldId) { this.nameFieldId = nameFieldId; }
    public String getNumberFieldId() { return numberFieldId; }
    public void setNumberFieldId(String numberFieldId) { this.numberFieldId = numberFieldId; }
}
