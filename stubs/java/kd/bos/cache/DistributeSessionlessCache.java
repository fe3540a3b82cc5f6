// Stand-in for the host platform's distributed cache: text values under a key, or under a field of a key
// (hash form), with a timeout in seconds; kept in the H2 table t_nocode_cache so that every process on
// the same database sees them. Removing a key removes its fields too.
package kd.bos.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.db.DB;

public class DistributeSessionlessCache {

    private static final String PLAIN = "";
    private static volatile String createdFor;

    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public void put(String key, String value, int timeoutSeconds) {
        put(key, PLAIN, value, timeoutSeconds);
    }

    public String get(String key) {
        return get(key, PLAIN);
    }

    public void remove(String key) {
        run("DELETE FROM t_nocode_cache WHERE fregion = ? AND fkey = ?", new Object[]{region, key});
    }

    public void put(String key, String field, String value, int timeoutSeconds) {
        long expire = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        run("MERGE INTO t_nocode_cache (fregion, fkey, ffield, fvalue, fexpire) KEY (fregion, fkey, ffield) VALUES (?, ?, ?, ?, ?)",
                new Object[]{region, key, field, value, expire});
    }

    /** The value, or null when there is none or it has expired. */
    public String get(String key, String field) {
        try (Connection con = open(); PreparedStatement ps = DB.prepare(con,
                "SELECT fvalue FROM t_nocode_cache WHERE fregion = ? AND fkey = ? AND ffield = ? AND fexpire > ?",
                new Object[]{region, key, field, System.currentTimeMillis()}); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            throw new DB.DBException(e);
        }
    }

    public void remove(String key, String field) {
        run("DELETE FROM t_nocode_cache WHERE fregion = ? AND fkey = ? AND ffield = ?", new Object[]{region, key, field});
    }

    private static void run(String sql, Object[] params) {
        try (Connection con = open(); PreparedStatement ps = DB.prepare(con, sql, params)) {
            ps.executeUpdate();
        } catch (Exception e) {
            throw new DB.DBException(e);
        }
    }

    /** A connection of its own: the cache is outside transactions. */
    private static Connection open() throws Exception {
        Connection con = DB.newConnection();
        if (!DB.getUrl().equals(createdFor)) {
            try (Statement st = con.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS t_nocode_cache (fregion VARCHAR(100), fkey VARCHAR(400), "
                        + "ffield VARCHAR(400), fvalue VARCHAR, fexpire BIGINT, PRIMARY KEY (fregion, fkey, ffield))");
            }
            createdFor = DB.getUrl();
        }
        return con;
    }
}
