// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Extension jars deployed to the current data center: rows with "id" and "number" (the jar's file name). */
public final class ExtJars {
    private ExtJars() {
    }

    private static List<Map<String, Object>> rows() {
        return DataCenter.current().state("upgrade.extjars", ArrayList::new);
    }

    public static List<Map<String, Object>> list() {
        List<Map<String, Object>> rows = rows();
        synchronized (rows) {
            List<Map<String, Object>> copy = new ArrayList<>();
            rows.forEach(row -> copy.add(new LinkedHashMap<>(row)));
            return copy;
        }
    }

    /** Deploys a jar (a scenario's "extJars"). */
    public static void add(Map<String, Object> row) {
        List<Map<String, Object>> rows = rows();
        synchronized (rows) {
            rows.add(new LinkedHashMap<>(row));
        }
    }

    public static boolean delete(long id) {
        List<Map<String, Object>> rows = rows();
        synchronized (rows) {
            return rows.removeIf(row -> Long.valueOf(id).equals(row.get("id")));
        }
    }
}
