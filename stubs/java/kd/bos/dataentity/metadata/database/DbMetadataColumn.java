// Stand-in for the host platform's column description of a database table.
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {

    private final String name;
    private final int dbType;

    public DbMetadataColumn(String name, int dbType) {
        this.name = name;
        this.dbType = dbType;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }
}
