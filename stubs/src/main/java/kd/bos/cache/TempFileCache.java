// Stand-in of the host platform's API: the temp-file cache.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Keeps the bytes for timeout seconds and returns a relative url "tempfile/download.do?...". */
    String saveAsUrl(String name, byte[] data, int timeout);

    String saveAsUrl(String name, InputStream in, int timeout);

    /** The content of a url saveAsUrl returned, relative or with the domain context url before it. */
    InputStream getInputStream(String url);
}
