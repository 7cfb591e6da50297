// Stand-in of the host platform's API: file path helpers.
package kd.bos.util;

public class FileUtils {
    private FileUtils() {
    }

    /** The path itself. */
    public static String checkFileUrl(String url) {
        return url;
    }
}
