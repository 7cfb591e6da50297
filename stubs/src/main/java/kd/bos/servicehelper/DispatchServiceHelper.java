// Stand-in of the host platform's API: calls a service of an app (a micro service) by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDBizException;

/**
 * The host knows a service by the name of its implementation class, created once per data center
 * through TypesContainer; the method is found by name and number of arguments.
 */
public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    /** A service of an app of a business cloud. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        // The cloud and app ids are ignored in this stub; the platform uses them to route the call
        // to that app's service.
        return invoke(serviceName, methodName, paras);
    }

    /** A service of a platform app. */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... paras) {
        return invoke(serviceName, methodName, paras);
    }

    private static Object invoke(String serviceName, String methodName, Object[] paras) {
        Object[] args = paras == null ? new Object[0] : paras;
        Object service = TypesContainer.getOrRegisterSingletonInstance(serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && fits(method, args)) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new KDBizException(String.format("微服务 %s.%s 执行失败：%s", serviceName, methodName, cause));
                } catch (IllegalAccessException e) {
                    throw new KDBizException(String.format("微服务 %s.%s 无法调用：%s", serviceName, methodName, e));
                }
            }
        }
        throw new KDBizException(String.format("微服务 %s 没有 %d 个参数的方法 %s。", serviceName, args.length, methodName));
    }

    private static boolean fits(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        }
        return Object.class;
    }
}
