// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The file folders of the current data center: the attachment file service keeps its files under
 * "attachment" and the temp-file cache under "tempfile", both inside DataCenter.getFiles(). A path
 * the attachment service returns is the file's path below its folder ("/tenant/account/.../a.zip").
 */
public final class FileStore {
    private FileStore() {
    }

    public static Path attachmentRoot() {
        return DataCenter.current().getFiles().resolve("attachment");
    }

    public static Path tempRoot() {
        return DataCenter.current().getFiles().resolve("tempfile");
    }

    /**
     * The attachment path of a url: the text after "path=" when there is one, with "/" as the
     * separator and one leading "/".
     */
    public static String attachmentPath(String url) {
        String path = url.contains("path=") ? url.substring(url.indexOf("path=") + 5) : url;
        path = path.replace('\\', '/');
        while (path.contains("//")) {
            path = path.replace("//", "/");
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    /** The file of an attachment url inside the attachment folder. */
    public static Path attachment(String url) {
        return attachmentRoot().resolve(attachmentPath(url).substring(1));
    }

    private static AtomicReference<String> domain() {
        return DataCenter.current().state("url.domainContextUrl", AtomicReference::new);
    }

    /** The base of this data center's own URLs: loopback, set by the host when it serves HTTP. */
    public static String domainContextUrl() {
        String url = domain().get();
        return url != null ? url : "http://127.0.0.1/" + DataCenter.current().getName();
    }

    public static void setDomainContextUrl(String url) {
        domain().set(url);
    }
}
