// Stand-in of the host platform's API: the class loaders of extension jars.
package kd.bos.upgrade;

public class ClassManager {
    private ClassManager() {
    }

    /** The stand-in loads no classes from extension jars, so an account has nothing to reset. */
    public static void reset(String accountId) {
    }
}
