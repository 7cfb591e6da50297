// Stand-in of the host platform's API: an item was removed from a selected list.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    /** The removed item's value. */
    public Object getParam() {
        return param;
    }
}
