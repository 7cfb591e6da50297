// Stand-in of the host platform's API: checks on file paths.
package kd.bos.util;

public class FileUtils {
    private FileUtils() {
    }

    /** The path itself; a path that climbs out of its folder ("..") is refused. */
    public static String checkFileUrl(String url) {
        if (url != null) {
            for (String part : url.split("[/\\\\]")) {
                if ("..".equals(part)) {
                    throw new IllegalArgumentException("illegal file path: " + url);
                }
            }
        }
        return url;
    }
}
