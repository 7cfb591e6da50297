// Stand-in of the host platform's API: a transaction scope; marked for rollback, its unit's work is undone when the unit closes.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final host.Transactions.Scope scope;

    TXHandle(Propagation propagation) {
        this.scope = host.Transactions.begin(propagation);
    }

    public void markRollback() {
        scope.markRollback();
    }

    @Override
    public void close() {
        host.Transactions.end(scope);
    }
}
