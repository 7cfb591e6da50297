// Stand-in of the host platform's API: the cache of base data use ranges (which orgs may use
// which base data), a map of the data center keyed by base data entity first.
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import host.DataCenter;

public class BaseDataCtrlCache {
    private BaseDataCtrlCache() {
    }

    /** Drops the cached use ranges of the base data entity. */
    public static void clearWithPrefixBaseDataUseRange(String entityNumber) {
        Map<String, Object> useRanges = DataCenter.current().state("basedata.userange", ConcurrentHashMap::new);
        useRanges.keySet().removeIf(key -> key.startsWith(entityNumber));
    }
}
