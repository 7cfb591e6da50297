// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.Propagation;

/**
 * Transaction scopes of the host. A scope opens a unit of work of its own (the first scope of a
 * thread, and every REQUIRES_NEW one) or joins the unit of the scope around it; NOT_SUPPORTED
 * runs outside any unit. A unit remembers what each write to the store replaced and holds one
 * database connection without auto-commit; when its scope closes it commits, or, marked for
 * rollback by any scope of the unit, puts back what its writes replaced and rolls back.
 */
public final class Transactions {
    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private Transactions() {
    }

    public static final class Scope {
        private final Unit unit;
        private final boolean owner;
        private final Propagation propagation;

        Scope(Unit unit, boolean owner, Propagation propagation) {
            this.unit = unit;
            this.owner = owner;
            this.propagation = propagation;
        }

        public void markRollback() {
            if (unit != null) {
                unit.rollback = true;
            }
        }
    }

    private static final class Unit {
        private final DataCenter dc = DataCenter.current();
        private final List<Object[]> undo = new ArrayList<>();
        private Connection connection;
        private boolean rollback;
    }

    public static Scope begin(Propagation propagation) {
        Deque<Scope> scopes = SCOPES.get();
        Unit current = scopes.isEmpty() ? null : scopes.peek().unit;
        Scope scope;
        if (propagation == Propagation.NOT_SUPPORTED) {
            scope = new Scope(null, false, propagation);
        } else if (propagation == Propagation.REQUIRES_NEW || current == null) {
            scope = new Scope(new Unit(), true, propagation);
        } else {
            scope = new Scope(current, false, propagation);
        }
        scopes.push(scope);
        return scope;
    }

    /** The propagation of the innermost open scope; outside any scope, REQUIRED. */
    public static Propagation propagation() {
        Scope top = SCOPES.get().peek();
        return top == null ? Propagation.REQUIRED : top.propagation;
    }

    private static Unit active() {
        Scope top = SCOPES.get().peek();
        return top == null || top.unit == null || top.unit.dc != DataCenter.current() ? null : top.unit;
    }

    /** Remembers what a write to the store replaces (null for a new row), for the unit's rollback. */
    static void written(String entity, Object key, DynamicObject previous) {
        Unit unit = active();
        if (unit != null) {
            unit.undo.add(new Object[]{entity, key, previous});
        }
    }

    static Connection connection() throws SQLException {
        Unit unit = active();
        if (unit == null) {
            return null;
        }
        if (unit.connection == null) {
            unit.connection = Sql.open();
            unit.connection.setAutoCommit(false);
        }
        return unit.connection;
    }

    public static void end(Scope scope) {
        SCOPES.get().remove(scope);
        if (!scope.owner) {
            return;
        }
        Unit unit = scope.unit;
        try {
            if (unit.rollback) {
                for (int i = unit.undo.size() - 1; i >= 0; i--) {
                    Object[] write = unit.undo.get(i);
                    unit.dc.putBack((String) write[0], write[1], (DynamicObject) write[2]);
                }
                if (unit.connection != null) {
                    unit.connection.rollback();
                }
            } else if (unit.connection != null) {
                unit.connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            if (unit.connection != null) {
                try {
                    unit.connection.close();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
