// Stand-in of the host platform's API: names a database; every route leads to the data center's H2 database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
    public static final DBRoute meta = new DBRoute();
    public static final DBRoute log = new DBRoute();

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
