// Stand-in for the host platform's table description: its name and columns.
package kd.bos.dataentity.metadata.database;

public class DbMetadataTable {

    private final String name;
    private final DbMetadataColumnCollection columns = new DbMetadataColumnCollection();

    public DbMetadataTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }
}
