// Stand-in for the host platform's drop-down field: its items; a varchar column holds the chosen values.
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class ComboField extends Field<Object> {
    private int maxLength = 100;
    private List<ValueMapItem> items = new ArrayList<>();

    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public List<ValueMapItem> getItems() { return items; }
    public void setItems(List<ValueMapItem> items) { this.items = items; }

    @Override
    public int getFieldDBType() { return Types.VARCHAR; }

    @Override
    public int getFieldLen() { return maxLength; }

    @Override
    public Object getDBDefValue() { return " "; }

    @Override
    public DynamicProperty createDynamicProperty() {
        ComboProp prop = new ComboProp();
        prop.getComboItems().addAll(getItems());
        return prop;
    }
}
