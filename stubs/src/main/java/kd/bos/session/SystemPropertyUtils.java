// Stand-in of the host platform's API: system properties per tenant.
package kd.bos.session;

import host.Params;

/** A tenant's property is the data center's own (host.Params.properties()), else the JVM's. */
public class SystemPropertyUtils {
    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        String value = Params.properties().get(key);
        return value != null ? value : System.getProperty(key);
    }

    public static int getInteger(String tenantId, String key, int defaultValue) {
        String value = getProptyByTenant(key, tenantId);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }
}
