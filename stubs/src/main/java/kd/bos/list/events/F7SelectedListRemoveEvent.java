// Stand-in of the host platform's API: items were removed from a selected list.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
    public F7SelectedListRemoveEvent(Object source) {
        super(source);
    }
}
