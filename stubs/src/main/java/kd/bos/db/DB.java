// Stand-in of the host platform's API: runs SQL on the data center's H2 database.
package kd.bos.db;

import host.DataCenter;
import host.Sql;

public class DB {
    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return Sql.query(sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Sql.query(sql, params, handler);
    }

    public static boolean execute(DBRoute route, String sql) {
        Sql.update(sql, null);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.update(sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Sql.update(sql, params);
    }

    /** An id of the size the platform's are (past the int range), so that it stays a long through JSON. */
    public static long genLongId(String tableName) {
        return genGlobalLongId();
    }

    /** Global ids are unique over runs too: they start from the time the host started. */
    private static final java.util.concurrent.atomic.AtomicLong GLOBAL_IDS =
            new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genGlobalLongId() {
        return GLOBAL_IDS.incrementAndGet();
    }
}
