// Stand-in of the host platform's API: the message service's cache of templates, the region
// "msgtemplate" of the data center's cache.
package kd.bos.message.channel.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class MsgServiceCacheHelper {
    private MsgServiceCacheHelper() {
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("msgtemplate", null);
    }

    /** The key of the template for a message type, channel, scene and entity. */
    public static String getTemplateCacheKey(String msgType, String channel, String scene, String entityNumber) {
        return String.join("|", "msgtpl", msgType, channel, scene, entityNumber);
    }

    /** The key of the template with the number. */
    public static String getTemplateCacheKey(String templateNumber) {
        return String.join("|", "msgtpl", templateNumber);
    }

    public static void putTemplateCache(String msgType, String channel, String scene, String entityNumber, String value) {
        cache().put(getTemplateCacheKey(msgType, channel, scene, entityNumber), value);
    }

    public static void putTemplateCache(String templateNumber, String value) {
        cache().put(getTemplateCacheKey(templateNumber), value);
    }

    public static void deleteCache(String[] keys) {
        for (String key : keys) {
            cache().remove(key);
        }
    }
}
