// Stand-in of the host platform's API: the permission caches.
package kd.bos.permission.cache;

public class CacheMrg {
    private CacheMrg() {
    }

    /** The stand-in keeps no permission cache, so there is nothing to clear. */
    public static void clearAllCache() {
    }
}
