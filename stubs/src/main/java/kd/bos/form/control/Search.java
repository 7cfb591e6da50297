// Stand-in of the host platform's API: a search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The client's search: the user entered the text, the enter listeners search it. */
    public void fireSearch(String text) {
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(new SearchEnterEvent(this, text));
        }
    }
}
