// Stand-in of the host platform's API: a transaction scope; marked for rollback, its work is undone when it closes.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final Propagation propagation;
    private final host.Transactions.Scope scope;

    TXHandle(Propagation propagation) {
        this.propagation = propagation;
        this.scope = host.Transactions.begin(propagation != Propagation.NOT_SUPPORTED);
    }

    public Propagation getPropagation() {
        return propagation;
    }

    public void markRollback() {
        scope.markRollback();
    }

    public boolean isRollback() {
        return scope.isRollback();
    }

    @Override
    public void close() {
        TX.closed();
        host.Transactions.end(scope);
    }
}
