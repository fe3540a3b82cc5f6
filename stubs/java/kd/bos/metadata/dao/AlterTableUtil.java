// Stand-in for the host platform's table schema reader: a table's columns as the H2 database has them.
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AlterTableUtil {

    /** The table with its columns, or null when there is no such table. */
    public static DbMetadataTable getTableSchema(String dbRouteKey, String tableName, boolean withIndexes) {
        if (tableName == null) {
            return null;
        }
        DbMetadataTable table = new DbMetadataTable();
        DB.query(DBRoute.of(dbRouteKey), "select column_name from information_schema.columns"
                + " where upper(table_name) = upper(?) order by ordinal_position", new Object[]{tableName}, rs -> {
                    while (rs.next()) {
                        table.getColumns().add(new DbMetadataColumn(rs.getString(1)));
                    }
                    return null;
                });
        return table.getColumns().isEmpty() ? null : table;
    }
}
