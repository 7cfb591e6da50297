// Stand-in of the host platform's API: the message service's cache of templates, a map of the
// data center.
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import host.DataCenter;

public class MsgServiceCacheHelper {
    private MsgServiceCacheHelper() {
    }

    private static Map<String, String> cache() {
        return DataCenter.current().state("message.templates", ConcurrentHashMap::new);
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
