// Stand-in of the host platform's API: finds the views and page caches of the session by page id.
package kd.bos.mvc;

import host.Forms;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    /**
     * One instance is shared here, while the platform gives the session of the current request.
     */
    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Forms.view(pageId);
    }

    public IPageCache getPageCache(String pageId) {
        IFormView view = Forms.view(pageId);
        return view == null ? null : view.getPageCache();
    }
}
