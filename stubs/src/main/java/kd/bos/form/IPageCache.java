// Stand-in of the host platform's API: text values a page keeps between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();
}
