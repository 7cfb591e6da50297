// Stand-in of the host platform's API: a file service.
package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileService {
    /** Stores the item's stream under its path and returns the path it can be read back by. */
    String upload(FileItem item);

    boolean exists(String path);

    void delete(String path);

    InputStream getInputStream(String path);

    /** Copies the file to the stream; the user agent names the caller. */
    void download(String path, OutputStream out, String userAgent);
}
