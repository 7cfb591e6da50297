// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;

/**
 * The SQL side of a data center: one in-memory H2 database, its schema made of every db/schema.sql
 * on the class path (the stand-in's platform tables and each part's t_ricc_* tables).
 */
public final class Sql {
    private Sql() {
    }

    private static String url(DataCenter dc) {
        return "jdbc:h2:mem:dc_" + dc.getName() + ";DB_CLOSE_DELAY=-1";
    }

    static Connection open() throws SQLException {
        DataCenter dc = DataCenter.current();
        Connection connection = DriverManager.getConnection(url(dc));
        dc.state("sql.schema", () -> {
            try (Statement st = connection.createStatement()) {
                for (URL script : Collections.list(Sql.class.getClassLoader().getResources("db/schema.sql"))) {
                    try (InputStream in = script.openStream()) {
                        runScript(st, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            } catch (SQLException | IOException e) {
                throw new IllegalStateException(e);
            }
            return Boolean.TRUE;
        });
        return connection;
    }

    private static void runScript(Statement st, String script) throws SQLException {
        for (String statement : script.split(";\\s*(\\r?\\n|$)")) {
            if (!statement.trim().isEmpty()) {
                st.execute(statement);
            }
        }
    }

    /** Runs a script of statements separated by semicolons at line ends (scenario seeds). */
    public static void script(String script) {
        update(null, null, script);
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection tx = null;
        try {
            tx = Transactions.connection();
            Connection connection = tx != null ? tx : open();
            try {
                Tables.refresh(connection, sql);
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    bind(ps, params);
                    try (ResultSet rs = ps.executeQuery()) {
                        return handler.handle(rs);
                    }
                }
            } finally {
                if (tx == null) {
                    connection.close();
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e.getMessage() + " SQL: " + sql);
        }
    }

    public static int update(String sql, Object[] params) {
        return update(sql, params, null);
    }

    private static int update(String sql, Object[] params, String script) {
        Connection tx = null;
        try {
            tx = Transactions.connection();
            Connection connection = tx != null ? tx : open();
            try {
                List<Tables.Joined> joined = Tables.refresh(connection, sql == null ? script : sql);
                int count = 0;
                if (script != null) {
                    try (Statement st = connection.createStatement()) {
                        runScript(st, script);
                    }
                } else {
                    try (PreparedStatement ps = connection.prepareStatement(sql)) {
                        bind(ps, params);
                        count = ps.executeUpdate();
                    }
                }
                Tables.changed(connection, joined);
                return count;
            } finally {
                if (tx == null) {
                    connection.close();
                }
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " SQL: " + (sql == null ? script : sql));
        }
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof kd.bos.dataentity.SqlParameter) {
                value = ((kd.bos.dataentity.SqlParameter) value).getValue();
            }
            if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    static void drop(DataCenter dc) {
        try (Connection connection = DriverManager.getConnection(url(dc)); Statement st = connection.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
