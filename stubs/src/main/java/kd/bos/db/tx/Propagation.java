// Stand-in of the host platform's API: how a transaction scope joins the current one.
package kd.bos.db.tx;

public enum Propagation {
    REQUIRED, REQUIRES_NEW, NESTED, NOT_SUPPORTED
}
