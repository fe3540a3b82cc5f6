// Stand-in for the host platform's column of a mobile table and the field it maps.
package kd.bos.metadata.form.mcontrol.mobtable.tablecolumn;

import kd.bos.metadata.form.ControlAp;

public class MobTableColumnAp extends ControlAp<Object> {
    private String mobTableField;

    public String getMobTableField() { return mobTableField; }
    public void setMobTableField(String mobTableField) { this.mobTableField = mobTableField; }
}
