// Stand-in of the host platform's API: the run mode's blacklists.
package kd.bos.servicehelper.runmode;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import host.Params;

public class RunModeServiceHelper {
    private RunModeServiceHelper() {
    }

    /** Blacklisted clouds, id to name. */
    public static Map<String, String> getCloudBlacklist() {
        return new HashMap<>(Params.blacklistClouds());
    }

    /** Blacklisted entity numbers as a SQL list ('a','b'), "" when there are none. */
    public static String getEntityNumFromBlacklist() {
        return Params.blacklistEntities().stream().sorted()
                .map(number -> "'" + number.replace("'", "''") + "'")
                .collect(Collectors.joining(","));
    }
}
