// Stand-in of the host platform's API: finds the services of an app.
package kd.bos.service.lookup;

public class ServiceLookup {
    private ServiceLookup() {
    }

    public static <T> T lookup(Class<T> type, String appId) {
        // This stub always throws, unlike the platform, which returns the app's service.
        throw new UnsupportedOperationException("ServiceLookup.lookup");
    }
}
