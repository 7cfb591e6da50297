// Stand-in of the host platform's API: the download side of the temp-file cache.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    /** The file kept under the id of a temp url ("configKey" and "id" of its query), or null. */
    Content get(String configKey, String id);

    class Content {
        private final String filename;
        private final InputStream inputStream;

        public Content(String filename, InputStream inputStream) {
            this.filename = filename;
            this.inputStream = inputStream;
        }

        public String getFilename() {
            return filename;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
