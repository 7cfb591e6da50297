package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * 实施配置中心Web API服务，由 ApiServiceFactory 按接口名获取
 */
public interface IWebApiService {

    /**
     * 处理一次请求
     *
     * @param param 请求参数
     * @return 返回结果
     */
    ApiResult service(Map<String, Object> param);
}
