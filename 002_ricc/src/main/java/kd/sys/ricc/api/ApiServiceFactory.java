/*
 * Maps API keys to implementation class names and returns the service instance that TypesContainer
 * resolves for that name. The class-based lookup first finds the key for the class, then goes
 * through the key-based lookup.
 */
package kd.sys.ricc.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * api服务工厂，基于Key - value来实现不同的接口实现的获取
 */
public class ApiServiceFactory {

    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("transfer", "kd.sys.ricc.api.service.DataPkgTransferAndSynService");
    }

    public static <T> T getService(Class<T> clazz) {
        // Finds the key whose value equals the class's full name, so DataPkgTransferAndSynService
        // resolves to "transfer"; an unmapped class falls back to its simple name as the key.
        return (T) getService(serviceMap.entrySet().stream().filter(entry -> entry.getValue().equals(clazz.getName()))
                .map(Map.Entry::getKey).findFirst().orElse(clazz.getSimpleName()));
    }

    public static Object getService(String apiName) {
        if (StringUtils.isEmpty(apiName)){
            return null;
        }
        String serviceName = serviceMap.get(apiName);
        // A non-empty key with no entry fails loudly, whereas an empty key returned null above.
        if (StringUtils.isEmpty(serviceName)){
            throw new RiccBizException(String.format(ResManager.loadKDString("%s对应的服务实现在ApiServiceFactory中未找到",
                    "ApiServiceFactory_0", "bos-ricc-common"), apiName));
        }
        // The cast throws ClassCastException if the mapped class does not implement
        // IWebApiService.
        IWebApiService apiService  = (IWebApiService) TypesContainer.getOrRegisterSingletonInstance(serviceName);
        return apiService;
    }

    private ApiServiceFactory() {
    }
}
