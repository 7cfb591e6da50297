// Stand-in of the host platform's API: the list of items a user picked, where the user may remove them again.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<Object> items = new ArrayList<>();
    /**
     * This stub only stores these listeners and never calls them; the platform calls them when the
     * user removes items.
     */
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();

    public void addItems(List<?> newItems) {
        items.addAll(newItems);
    }

    public void removeAllItems() {
        items.clear();
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }
}
