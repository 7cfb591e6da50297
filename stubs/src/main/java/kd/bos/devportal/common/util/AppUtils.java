// Stand-in of the host platform's API: developer portal utilities (files, logs, permission).
package kd.bos.devportal.common.util;

import java.io.File;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AppUtils {
    private static final Log LOG = LogFactory.getLog(AppUtils.class);

    private AppUtils() {
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteKd(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        if (!file.delete()) {
            LOG.warn("could not delete " + file);
        }
    }

    /** Deletes the folders under the path (the work files of an export); files directly in it stay. */
    public static void deleteFiles(String path) {
        File[] children = path == null ? null : new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteKd(child);
                }
            }
        }
    }

    /** Writes an operation log line of a developer portal form. */
    public static void addLog(String formId, String operation, String message) {
        LOG.info(String.format("[%s] %s: %s", formId, operation, message));
    }

    /** Whether the current user holds the permission item on the form. */
    public static boolean checkPagePermission(String formId, String permItemId) {
        return host.Users.granted(RequestContext.get().getCurrUserId(), formId, permItemId);
    }
}
