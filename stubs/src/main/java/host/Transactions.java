// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Transaction scopes of the host. The outermost scope of a thread keeps what the store held and
 * opens a database connection without auto-commit; scopes inside join it. When the outermost one
 * closes, a rollback mark on any of them puts the store back and rolls the connection back.
 */
public final class Transactions {
    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private Transactions() {
    }

    public static final class Scope {
        private final boolean transactional;
        private final Scope outer;
        private Map<String, Map<Object, kd.bos.dataentity.entity.DynamicObject>> saved;
        private Connection connection;
        private DataCenter dc;
        private boolean rollback;

        Scope(boolean transactional, Scope outer) {
            this.transactional = transactional;
            this.outer = outer;
        }

        public void markRollback() {
            rollback = true;
            if (outer != null && transactional) {
                outer.markRollback();
            }
        }

        public boolean isRollback() {
            return rollback;
        }
    }

    public static Scope begin(boolean transactional) {
        Deque<Scope> scopes = SCOPES.get();
        Scope outer = transactional ? active() : null;
        Scope scope = new Scope(transactional, outer);
        if (transactional && outer == null) {
            scope.dc = DataCenter.current();
            scope.saved = scope.dc.snapshot();
        }
        scopes.push(scope);
        return scope;
    }

    /** The outermost open transactional scope of this thread, or null. */
    static Scope active() {
        for (Scope scope : SCOPES.get()) {
            if (scope.transactional && scope.outer == null && scope.dc != null) {
                return scope;
            }
        }
        return null;
    }

    static Connection connection() throws SQLException {
        Scope scope = active();
        if (scope == null || scope.dc != DataCenter.current()) {
            return null;
        }
        if (scope.connection == null) {
            scope.connection = Sql.open();
            scope.connection.setAutoCommit(false);
        }
        return scope.connection;
    }

    public static void end(Scope scope) {
        SCOPES.get().remove(scope);
        if (scope.saved == null) {
            return;
        }
        try {
            if (scope.rollback) {
                scope.dc.restore(scope.saved);
                if (scope.connection != null) {
                    scope.connection.rollback();
                }
            } else if (scope.connection != null) {
                scope.connection.commit();
            }
            if (scope.connection != null) {
                scope.connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
