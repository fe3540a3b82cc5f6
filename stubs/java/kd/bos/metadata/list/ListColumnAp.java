// Stand-in for the host platform's list column and the field it shows.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<Object> {
    private String listFieldId;

    public String getListFieldId() { return listFieldId; }
    public void setListFieldId(String listFieldId) { this.listFieldId = listFieldId; }
}
