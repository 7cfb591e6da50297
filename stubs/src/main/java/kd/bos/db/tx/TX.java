// Stand-in of the host platform's API: opens transaction scopes.
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle(Propagation.REQUIRED);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Propagation.REQUIRES_NEW);
    }

    public static TXHandle nested() {
        return new TXHandle(Propagation.NESTED);
    }

    public static TXHandle notSupported() {
        return new TXHandle(Propagation.NOT_SUPPORTED);
    }

    /** The propagation of the innermost open scope; outside any scope, REQUIRED. */
    public static Propagation getPropagation() {
        return host.Transactions.propagation();
    }
}
