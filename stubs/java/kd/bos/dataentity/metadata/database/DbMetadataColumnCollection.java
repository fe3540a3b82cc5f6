// Stand-in for the host platform's columns of a table description, also found by name (any case).
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

import kd.bos.dataentity.RefObject;

public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {

    /** Whether a column of the name exists (nothing reads the holder). */
    @SuppressWarnings("rawtypes")
    public boolean TryGetValue(String name, RefObject holder) {
        for (DbMetadataColumn c : this) {
            if (c.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
