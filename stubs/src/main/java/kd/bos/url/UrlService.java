// Stand-in of the host platform's API: the urls of the data center.
package kd.bos.url;

import host.FileStore;

public class UrlService {
    private UrlService() {
    }

    /** The loopback base of this data center's urls, e.g. "http://127.0.0.1/main" (no trailing "/"). */
    public static String getDomainContextUrl() {
        return FileStore.domainContextUrl();
    }
}
