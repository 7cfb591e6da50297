// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Host services that plug-ins reach by name: "&lt;service&gt;.&lt;method&gt;" handlers for the dispatch
 * helpers (e.g. FormService.batchInvokeAction, importService.startImport) and implementations of
 * service interfaces for ServiceFactory. They are the same in every data center (a handler works on
 * the current one); a name nobody registered is unsupported. FormService.getAppId is the host's own,
 * FormService.batchInvokeAction and importService.startImport are the import page's (host.Excel).
 */
public final class ServiceRegistry {
    private static final Map<String, Function<Object[], Object>> METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("FormService", "getAppId",
                args -> kd.bos.entity.EntityMetadataCache.getDataEntityType((String) args[0]).getAppId());
        register("FormService", "batchInvokeAction", args -> Excel.batchInvokeAction((String) args[0], (String) args[1]));
        register("importService", "startImport", args -> Excel.startImport((String) args[0], (String) args[1]));
        SERVICES.put(kd.bos.coderule.api.ICodeRuleService.class, new kd.bos.coderule.service.CodeRuleServiceImpl());
    }

    private ServiceRegistry() {
    }

    public static void register(String serviceName, String methodName, Function<Object[], Object> handler) {
        METHODS.put(serviceName + "." + methodName, handler);
    }

    public static Object invoke(String serviceName, String methodName, Object[] args) {
        Function<Object[], Object> handler = METHODS.get(serviceName + "." + methodName);
        if (handler == null) {
            throw new UnsupportedOperationException("DispatchServiceHelper." + serviceName + "." + methodName);
        }
        return handler.apply(args == null ? new Object[0] : args);
    }

    public static Object service(Class<?> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new UnsupportedOperationException("ServiceFactory.getService(" + type.getName() + ")");
        }
        return service;
    }
}
