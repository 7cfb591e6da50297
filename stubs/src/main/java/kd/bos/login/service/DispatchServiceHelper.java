// Stand-in of the host platform's API: calls host services by service and method name.
package kd.bos.login.service;

import host.ServiceRegistry;

/**
 * Dispatches to the handlers registered in host.ServiceRegistry; the app or form only names where
 * the service runs, which is the current data center here.
 */
public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... params) {
        return ServiceRegistry.invoke(serviceName, methodName, params);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return ServiceRegistry.invoke(serviceName, methodName, params);
    }

    public static Object invokeBOSServiceByFormId(String formId, String serviceName, String methodName, Object... params) {
        return ServiceRegistry.invoke(serviceName, methodName, params);
    }
}
