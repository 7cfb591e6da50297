/*
 * Converts arbitrary values to boolean and to text, accepting null.
 */
package kd.sys.ricc.common.util;

/**
 * 对象类型转换
 */
public class ObjectConverter {

    private ObjectConverter() {
    }

    /**
     * null为false；Boolean取其值，其余按文本"true"判断
     */
    public static boolean toBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        // The check is trimmed and case-insensitive, so " TRUE " gives true, while "1" or "yes"
        // give false.
        return Boolean.parseBoolean(obj.toString().trim());
    }

    public static String toString(Object obj) {
        // Null input gives null, not the text "null".
        return obj == null ? null : obj.toString();
    }
}
