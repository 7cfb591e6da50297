// Stand-in of the host platform's API: the filter container of a list: its columns and its listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickListener;

public class FilterContainer extends Control {
    private String billFormId;
    private String entityId;
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }
}
