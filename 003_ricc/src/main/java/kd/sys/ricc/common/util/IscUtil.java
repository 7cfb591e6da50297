/*
 * Provides small helpers for building field schemas: a blank test for ids, a 32-bit MurmurHash3 of
 * text, and a mapping from Java type simple names to schema type names.
 */
package kd.sys.ricc.common.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.MurmurHash3;

/**
 * 属性赋值器使用的集成工具方法
 */
public class IscUtil {

    private IscUtil() {
    }

    /**
     * null或空白的id为空
     */
    public static boolean isEmpty(Object id) {
        // Delegates to StringUtils.isBlank, so any object whose text is only whitespace counts as
        // empty, not just null.
        return StringUtils.isBlank(id);
    }

    /**
     * 32位murmur哈希，用作字段的data_schema
     */
    public static int mur32(String text) {
        // Hashes the UTF-8 bytes, so the result does not depend on the JVM's default charset; null
        // text throws.
        return MurmurHash3.hash32x86(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Java类型简单名转换为schema的数据类型名
     */
    public static String formatDataType(String javaSimpleName) {
        // Example: "Integer" and "short" both give "int", and "BigDecimal" gives "decimal".
        switch (javaSimpleName) {
            case "String":
                return "string";
            case "Long":
            case "long":
                return "long";
            case "Integer":
            case "int":
            case "Short":
            case "short":
                return "int";
            case "BigDecimal":
            case "Double":
            case "double":
            case "Float":
            case "float":
                return "decimal";
            case "Date":
            case "Timestamp":
                return "datetime";
            case "Boolean":
            case "boolean":
                return "boolean";
            // Entry collections map to the upper-case name "ENTRIES", unlike every other result,
            // which is lower case.
            case "DynamicObjectCollection":
            case "MulBasedataDynamicObjectCollection":
                return "ENTRIES";
            default:
                // Unknown names fall back to lower case, so "LocaleString" becomes "localestring".
                // A null name throws, as any switch on a null string does.
                return javaSimpleName.toLowerCase();
        }
    }
}
