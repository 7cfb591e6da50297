// Stand-in of the host platform's API: JSON text of objects, through fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return JSON.parseArray(text, type);
    }
}
