// Stand-in of the host platform's API: opens transaction scopes.
package kd.bos.db.tx;

public class TX {
    private static final ThreadLocal<Propagation> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    private static TXHandle open(Propagation propagation) {
        CURRENT.set(propagation);
        return new TXHandle(propagation);
    }

    public static TXHandle required() {
        return open(Propagation.REQUIRED);
    }

    public static TXHandle requiresNew() {
        return open(Propagation.REQUIRES_NEW);
    }

    public static TXHandle nested() {
        return open(Propagation.NESTED);
    }

    public static TXHandle notSupported() {
        return open(Propagation.NOT_SUPPORTED);
    }

    public static Propagation getPropagation() {
        return CURRENT.get();
    }
}
