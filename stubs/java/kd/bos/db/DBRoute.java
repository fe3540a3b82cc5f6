// Stand-in for the host platform's database route: every route leads to the one H2 database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");

    /**
     * The route key is ignored in this stub, unlike the platform's DBRoute, which keeps it as its
     * route key.
     */
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
