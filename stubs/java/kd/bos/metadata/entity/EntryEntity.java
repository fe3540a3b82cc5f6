// Stand-in for the host platform's entry (row table) of a form: its key column and must-input flag.
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

public class EntryEntity extends Entity<Object, Object> {
    private String entryPkFieldName = "fentryid";
    private boolean entryMustInput;

    public String getEntryPkFieldName() { return entryPkFieldName; }
    public void setEntryPkFieldName(String entryPkFieldName) { this.entryPkFieldName = entryPkFieldName; }
    public boolean isEntryMustInput() { return entryMustInput; }
    public void setEntryMustInput(boolean entryMustInput) { this.entryMustInput = entryMustInput; }

    /** The runtime property of this entry, its rows of the given type. */
    public DynamicCollectionProperty createDynamicProperty(EntryType rowType) {
        EntryProp prop = new EntryProp(getKey(), rowType);
        prop.setDisplayName(getName());
        return prop;
    }
}
