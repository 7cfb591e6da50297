// Stand-in of the host platform's API: a text with one value per locale; the current locale is zh_CN.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public static final String CURRENT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The text in the current locale, else the first one there is. */
    @Override
    public String getLocaleValue() {
        String value = get(CURRENT_LOCALE);
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT_LOCALE, value);
    }

    /** The text in the default locale. */
    public String getDefaultItem() {
        return get(CURRENT_LOCALE);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
