// Stand-in of the host platform's API: public, system and bill type parameters.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import host.Params;
import kd.bos.entity.param.ParamOperationResult;

public class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** A copy of the data center's public parameters; callers may change it. */
    public static Map<String, Object> loadPublicParametersFromCache() {
        Map<String, Object> params = Params.publicParameters();
        synchronized (params) {
            return new HashMap<>(params);
        }
    }

    public static Object loadPublicParameterFromCache(String key) {
        return Params.publicParameters().get(key);
    }

    /** Merges the given values into the public parameters. */
    public static ParamOperationResult savePublicParameter(Map<String, Object> params) {
        Params.publicParameters().putAll(params);
        ParamOperationResult result = new ParamOperationResult();
        result.setSuccess(true);
        return result;
    }

    /** The bill type's parameter (a row of billTypePara), or null when none was saved. */
    public static Object getBillTypeParameter(String formId, String billTypePara, long billTypeId) {
        return Params.find(Params.billTypeKey(formId, billTypeId), billTypePara);
    }
}
