// Stand-in for the host platform's column description of a database table: its name.
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {

    private final String name;

    public DbMetadataColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
