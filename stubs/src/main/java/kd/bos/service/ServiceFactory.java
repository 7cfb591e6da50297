// Stand-in of the host platform's API: the host's service implementations by interface.
package kd.bos.service;

import host.ServiceRegistry;

public class ServiceFactory {
    private ServiceFactory() {
    }

    /** The implementation registered for the interface in host.ServiceRegistry. */
    public static Object getService(Class<?> type) {
        return ServiceRegistry.service(type);
    }
}
