// Stand-in of the host platform's API: the extension jars deployed to the data center.
package kd.bos.upgrade;

import java.util.List;
import java.util.Map;

import host.ExtJars;

public class ExtJarApi {
    private ExtJarApi() {
    }

    /** The deployed jars, each a map with "id" and "number". */
    public static List<Map<String, Object>> list() {
        return ExtJars.list();
    }

    public static void delete(long id) {
        ExtJars.delete(id);
    }
}
