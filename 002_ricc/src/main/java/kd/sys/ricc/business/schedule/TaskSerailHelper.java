/*
 * Registers, checks and removes task keys in the distributed cache. An entry's presence means a
 * task with that key is running; its value, the registration time in milliseconds, is never read
 * here.
 */
package kd.sys.ricc.business.schedule;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * 任务串行控制：以任务键在分布式缓存中登记正在执行的任务，同一个键同时只允许一个任务执行
 */
public class TaskSerailHelper {

    private static final String KEY_PREFIX = "ricc_task_";

    private TaskSerailHelper() {
    }

    /**
     * 任务键是否已登记（任务正在执行）
     */
    public static boolean taskExist(String taskKey) {
        return getCache().get(getCacheKey(taskKey)) != null;
    }

    /**
     * 登记任务键，值为登记时间
     */
    public static void putTaskKey(String taskKey) {
        // Putting a key that already exists overwrites it with the new time.
        getCache().put(getCacheKey(taskKey), String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 删除任务键
     */
    public static void taskKeyDelete(String taskKey) {
        getCache().remove(getCacheKey(taskKey));
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    /**
     * Keys are kept per tenant and account, like the other entries this project puts in the cache.
     */
    private static String getCacheKey(String taskKey) {
        RequestContext context = RequestContext.get();
        // For tenant T, account A and task key k, the cache key is T_A_ricc_task_k.
        return context.getTenantId() + "_" + context.getAccountId() + "_" + KEY_PREFIX + taskKey;
    }
}
