// Stand-in of the host platform's API: the kind of environment of the data center, the value of
// its setting "envtype" (a bos_dcsetting row): "product" for a production environment.
package kd.bos.metadata.devportal;

import host.Params;

public class EnvTypeHelper {
    private EnvTypeHelper() {
    }

    public static boolean isProductEnv() {
        return "product".equalsIgnoreCase(Params.setting("envtype"));
    }
}
