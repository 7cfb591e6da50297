// Stand-in of the host platform's API: a tab container; one of its tabs is active.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String activeTab;

    /**
     * Only records the key; the platform's Tab also switches the shown tab on the client.
     */
    public void activeTab(String tabKey) {
        this.activeTab = tabKey;
    }
}
