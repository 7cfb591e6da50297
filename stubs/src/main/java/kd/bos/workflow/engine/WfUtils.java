// Stand-in of the host platform's API: workflow utilities.
package kd.bos.workflow.engine;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WfUtils {
    private static final Log LOG = LogFactory.getLog(WfUtils.class);

    private WfUtils() {
    }

    /** The path itself. */
    public static String checkPath(String path) {
        return path;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** Writes an operation log line of a workflow entity. */
    public static void addLog(String entityNumber, String operation, String message) {
        LOG.info(String.format("[%s] %s: %s", entityNumber, operation, message));
    }
}
