// Stand-in of the host platform's API: argument checks of the ORM.
package kd.bos.orm.util;

public class Assert {
    private Assert() {
    }

    public static void notNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("the value must not be null");
        }
    }
}
