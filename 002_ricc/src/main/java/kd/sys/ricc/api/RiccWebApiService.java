/*
 * Runs a fixed sequence for web API calls: it wraps the raw parameters in ApiArgs and calls
 * checkParam and beforeDoService, then doService and afterDoService, and returns the result held
 * in ApiArgs.
 */
package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 默认实现类
 */
public class RiccWebApiService implements IWebApiService {

    private static Log log = LogFactory.getLog(RiccWebApiService.class);

    @Override
    public ApiResult service(Map<String, Object> param) {
        log.info("###初始化参数。");
        ApiArgs apiArgs = new ApiArgs();
        apiArgs.addParam(param);
        checkParam(apiArgs);
        beforeDoService(apiArgs);
        // A cancel set by checkParam or beforeDoService skips doService and afterDoService, but a
        // result is still returned.
        if (!apiArgs.isCancel()) {
            doService(apiArgs);
            afterDoService(apiArgs);
        }
        return apiArgs.getResult();
    }
    protected void beforeDoService(ApiArgs apiArgs){}
    protected void doService(ApiArgs apiArgs) {}
    protected void afterDoService(ApiArgs apiArgs) {}
    protected void checkParam(ApiArgs apiArgs) {}

}
