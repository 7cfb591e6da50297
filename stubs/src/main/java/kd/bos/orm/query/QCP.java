// Stand-in of the host platform's API: the compare operators of QFilter.
package kd.bos.orm.query;

public final class QCP {
    /**
     * This stub defines only these two operators, while the platform's QCP has more, such as like.
     */
    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
