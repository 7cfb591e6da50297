// Stand-in of the host platform's API: the caches of base data control (the control plug-in of
// each base data, and the local control cache), maps of the data center.
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import host.DataCenter;

public class BaseDataCtrlCacheMrg {
    private static final String CTRL_PLUGIN = "basedatactrlplugin";

    private BaseDataCtrlCacheMrg() {
    }

    private static Map<String, String> cache() {
        return DataCenter.current().state("basedata.ctrl.cache", ConcurrentHashMap::new);
    }

    /** The cache type under which the control plug-ins of base data are kept. */
    public static String getType4BaseDataCtrlPlugin() {
        return CTRL_PLUGIN;
    }

    public static void putCache(String type, String entityNumber, String value) {
        cache().put(type + "|" + entityNumber, value);
    }

    public static void clearCache(String type, String entityNumber) {
        cache().remove(type + "|" + entityNumber);
    }

    public static Map<String, Object> getLocalCtrlCache() {
        return DataCenter.current().state("basedata.ctrl.local", ConcurrentHashMap::new);
    }
}
