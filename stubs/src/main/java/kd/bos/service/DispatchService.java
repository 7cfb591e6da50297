// Stand-in of the host platform's API: calls a service of an app by names.
package kd.bos.service;

public interface DispatchService {
    Object invoke(String factoryName, String serviceName, String methodName, Object... params);
}
