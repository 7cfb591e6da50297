// Stand-in of the host platform's API: names a database; every route leads to the data center's H2 database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
