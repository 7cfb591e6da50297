// Stand-in of the host platform's API: workflow utilities.
package kd.bos.workflow.engine;

import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WfUtils {
    private static final Log LOG = LogFactory.getLog(WfUtils.class);

    private WfUtils() {
    }

    /** The path, refused when it climbs out of its folder (".."). */
    public static String checkPath(String path) {
        for (Path name : Paths.get(path)) {
            if ("..".equals(name.toString())) {
                throw new KDBizException("非法的文件路径：" + path);
            }
        }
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
