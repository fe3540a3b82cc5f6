// Stand-in for the host platform's sub-entry: an entry whose parent is another entry.
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
}
