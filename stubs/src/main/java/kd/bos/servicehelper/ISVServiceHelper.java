// Stand-in of the host platform's API: the developer (ISV) of the data center, the value of its
// setting "isv" (a bos_dcsetting row).
package kd.bos.servicehelper;

import host.Params;
import kd.bos.exception.KDBizException;

public class ISVServiceHelper {
    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        String isv = Params.setting("isv");
        if (isv == null || isv.isEmpty()) {
            throw new KDBizException("当前数据中心没有设置开发商（bos_dcsetting 的 isv）。");
        }
        return new ISVInfo(isv);
    }

    /** A developer. */
    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
