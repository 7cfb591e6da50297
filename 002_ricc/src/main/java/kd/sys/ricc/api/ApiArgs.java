package kd.sys.ricc.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * Web API一次请求的参数及结果，在 RiccWebApiService 的各环节之间传递
 */
public class ApiArgs {

    private final Map<String, Object> params = new HashMap<>(8);

    /**
     * 为true时不再执行 doService 及 afterDoService
     */
    private boolean cancel;

    private ApiResult result;

    /**
     * 添加请求参数，同名参数被覆盖
     */
    public void addParam(Map<String, Object> param) {
        if (param != null) {
            params.putAll(param);
        }
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ApiResult getResult() {
        return result;
    }

    public void setResult(ApiResult result) {
        this.result = result;
    }
}
