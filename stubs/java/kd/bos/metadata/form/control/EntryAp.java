// Stand-in for the host platform's entry grid control: shows the entry named by its entry id.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<Object> {
    private String entryId;
    private EntryEntity entry;

    public String getEntryId() { return entryId; }
    public void setEntryId(String entryId) { this.entryId = entryId; }
    public EntryEntity getEntry() { return entry; }
    public void setEntry(EntryEntity entry) { this.entry = entry; }
}
