// Stand-in of the host platform's API: opens transaction scopes.
package kd.bos.db.tx;

public class TX {
    /** The propagations of the scopes open on this thread, innermost first. */
    private static final ThreadLocal<java.util.Deque<Propagation>> CURRENT = ThreadLocal.withInitial(java.util.ArrayDeque::new);

    private TX() {
    }

    private static TXHandle open(Propagation propagation) {
        CURRENT.get().push(propagation);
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

    /** The propagation of the innermost open scope; outside any scope, REQUIRED. */
    public static Propagation getPropagation() {
        Propagation current = CURRENT.get().peek();
        return current == null ? Propagation.REQUIRED : current;
    }

    static void closed() {
        CURRENT.get().poll();
    }
}
