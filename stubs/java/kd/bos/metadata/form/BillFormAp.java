// Stand-in for the host platform's root control of a bill form, with the list and mobile layouts that
// belong to it (none unless set).
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
    private FormMetadata listMeta;
    private FormMetadata mobMeta;
    private FormMetadata mobListMeta;

    public FormMetadata getListMeta() { return listMeta; }
    public void setListMeta(FormMetadata listMeta) { this.listMeta = listMeta; }
    public FormMetadata getMobMeta() { return mobMeta; }
    public void setMobMeta(FormMetadata mobMeta) { this.mobMeta = mobMeta; }
    public FormMetadata getMobListMeta() { return mobListMeta; }
    public void setMobListMeta(FormMetadata mobListMeta) { this.mobListMeta = mobListMeta; }
}
