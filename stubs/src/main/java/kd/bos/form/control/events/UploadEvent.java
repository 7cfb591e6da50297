// Stand-in of the host platform's API: files a user uploaded into a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** The uploaded files, each a map of its temp-file "url" and its "name". */
    public Object[] getUrls() {
        return urls;
    }
}
