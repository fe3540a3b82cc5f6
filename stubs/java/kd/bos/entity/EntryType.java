// Stand-in for the host platform's type of entry rows: kept in its own table, each row keyed by its
// own id and linked to the parent row's id (column fid).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
