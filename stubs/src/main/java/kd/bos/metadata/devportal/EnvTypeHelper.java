// Stand-in of the host platform's API: the kind of environment of the data center, the value of
// its setting "envtype" (a bos_dcsetting row): "product" for a production environment.
package kd.bos.metadata.devportal;

import host.DataCenter;
import host.Definitions;
import kd.bos.dataentity.entity.DynamicObject;

public class EnvTypeHelper {
    private EnvTypeHelper() {
    }

    public static boolean isProductEnv() {
        return "product".equalsIgnoreCase(setting("envtype"));
    }

    /** The value of a setting of the data center (bos_dcsetting: number, value), null when unset. */
    private static String setting(String number) {
        if (!Definitions.exists("bos_dcsetting")) {
            return null;
        }
        for (DynamicObject row : DataCenter.current().rows("bos_dcsetting")) {
            if (number.equals(row.getString("number"))) {
                return row.getString("value");
            }
        }
        return null;
    }
}
