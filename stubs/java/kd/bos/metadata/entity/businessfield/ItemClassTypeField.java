// Stand-in for the host platform's field choosing which base data type another field refers to.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class ItemClassTypeField extends Field<Object> {
    private List<String> itemTypes = new ArrayList<>();

    public List<String> getItemTypes() { return itemTypes; }
    public void setItemTypes(List<String> itemTypes) { this.itemTypes = itemTypes; }
}
