// Stand-in for the host platform's SQL access: runs SQL with parameters on the H2 database named by the
// system property nocode.db.url (default: in-memory, MSSQLServer mode), on the current transaction's
// connection when there is one (kd.bos.db.tx.TX). The database stays open while the process runs.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class DB {

    public static final String DEFAULT_URL = "jdbc:h2:mem:nocode;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    /** Work done with a connection. */
    @FunctionalInterface
    public interface ConnectionWork<T> {
        T run(Connection con) throws Exception;
    }

    public static String getUrl() {
        String url = System.getProperty("nocode.db.url", DEFAULT_URL);
        url = url.toUpperCase().contains("MODE=") ? url : url + ";MODE=MSSQLServer";
        return url.toUpperCase().contains("DB_CLOSE_DELAY=") ? url : url + ";DB_CLOSE_DELAY=-1";
    }

    /** A new connection of its own (auto-commit), to be closed by the caller. */
    public static Connection newConnection() throws SQLException {
        return DriverManager.getConnection(getUrl(), "sa", "");
    }

    /** Runs the work on the current transaction's connection, or on a connection of its own. */
    public static <T> T withConnection(ConnectionWork<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection());
            }
            try (Connection con = newConnection()) {
                return work.run(con);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException(e);
        }
    }

    /**
     * In this stub the route is ignored and every call runs on the one H2 database, unlike the
     * platform, which picks the database by the route.
     */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(con -> {
            try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object v = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
                if (v instanceof Date && !(v instanceof Timestamp)) {
                    v = new Timestamp(((Date) v).getTime());
                }
                ps.setObject(i + 1, v);
            }
        }
        return ps;
    }

    /** A database failure, unchecked. */
    public static class DBException extends RuntimeException {

        public DBException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }
}
