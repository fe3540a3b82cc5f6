// Stand-in for the host platform's table description: its columns.
package kd.bos.dataentity.metadata.database;

public class DbMetadataTable {

    private final DbMetadataColumnCollection columns = new DbMetadataColumnCollection();

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }
}
