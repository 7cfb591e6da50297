// Stand-in of the host platform's API: the factory of the host's caches.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import host.DataCenter;
import kd.bos.cache.tempfile.TempFileCacheImpl;

/** Caches are maps of the current data center; the factory hands out views on them. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final String DEFAULT_REGION = "default";

    protected CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache(DEFAULT_REGION, null);
    }

    /**
     * The policy argument is ignored and each region is an in-memory map of the current data
     * center, so entries stay in this process, unlike the host's distributed cache, which nodes
     * share.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        Map<String, Object> map = DataCenter.current().state("cache.sessionless." + region, ConcurrentHashMap::new);
        return new MapSessionlessCache(map);
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCacheImpl();
    }

    /** A sessionless cache over one region map of the data center. */
    private static final class MapSessionlessCache implements DistributeSessionlessCache {
        private final Map<String, Object> map;

        MapSessionlessCache(Map<String, Object> map) {
            this.map = map;
        }

        @Override
        public Object get(String key) {
            return map.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            map.remove(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void addToSet(String key, String[] values, int timeout) {
            java.util.Set<String> set = (java.util.Set<String>) map.computeIfAbsent(key,
                    k -> ConcurrentHashMap.newKeySet());
            java.util.Collections.addAll(set, values);
        }
    }
}
