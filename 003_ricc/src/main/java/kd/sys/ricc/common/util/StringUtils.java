/*
 * Provides string helpers that accept null: equality, emptiness and blankness tests, joining,
 * removal of whitespace characters, and a check for 11-digit mobile numbers starting with 1.
 */
package kd.sys.ricc.common.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * 手机号码：1开头的11位数字
     */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    private StringUtils() {
    }

    public static boolean equals(String str1, String str2) {
        // Two nulls are equal; a null and a non-null string are not.
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Null, and any value whose text is only whitespace, is blank.
     */
    public static boolean isBlank(Object obj) {
        // Accepts any object and tests its text. trim strips only characters up to U+0020, so a
        // full-width space still counts as content.
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static String join(Object[] array, String separator) {
        // A null array gives null rather than an empty string.
        return array == null ? null : join(Arrays.asList(array), separator);
    }

    public static String join(Iterable<?> iterable, String separator) {
        if (iterable == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Iterator<?> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            // A null element adds nothing, but its separators are still written: ["a", null, "b"]
            // with "," gives "a,,b".
            if (item != null) {
                sb.append(item);
            }
            // The separator goes only between elements, never after the last; a null separator
            // joins the elements with nothing between.
            if (iterator.hasNext() && separator != null) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * 去掉空格、制表符、回车和换行
     */
    public static String replaceBlank(String str) {
        // Only spaces, tabs, carriage returns and line feeds are removed, and null gives an empty
        // string rather than null.
        return str == null ? "" : str.replaceAll("[ \\t\\r\\n]", "");
    }

    /**
     * 是否为手机号码
     */
    public static boolean isPhone(String str) {
        // Example: "10000000000" matches, while a 10-digit string or one starting with "+" does
        // not.
        return str != null && PHONE.matcher(str).matches();
    }
}
