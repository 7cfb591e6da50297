// Stand-in of the host platform's API: classes by name, and one shared instance per class name.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * How the host creates plug-ins and services that are named in data. Each data center, being a
 * host of its own, keeps its own instances.
 */
public class TypesContainer {
    private TypesContainer() {
    }

    /** The class of the name, loaded by the thread's class loader (else this one's). */
    public static Class<?> getOrRegister(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, true, loader == null ? TypesContainer.class.getClassLoader() : loader);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            throw new KDBizException(String.format("找不到类 %s。", className));
        }
    }

    /** The one instance of the named class, created with its no-argument constructor on first use. */
    public static Object getOrRegisterSingletonInstance(String className) {
        Map<String, Object> instances = host.DataCenter.current().state("types.singletons", ConcurrentHashMap::new);
        Object instance = instances.get(className);
        if (instance == null) {
            Class<?> type = getOrRegister(className);
            try {
                instance = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(String.format("无法创建类 %s 的实例：%s", className, e));
            }
            Object first = instances.putIfAbsent(className, instance);
            instance = first == null ? instance : first;
        }
        return instance;
    }
}
