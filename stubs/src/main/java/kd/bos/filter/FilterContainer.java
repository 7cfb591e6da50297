// Stand-in of the host platform's API: the filter container of a list: its columns and its listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;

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

    /**
     * The client's search: the init listeners give the fast filter columns, and a text the user
     * typed, like any of them, is the fast filter the search click listeners get.
     */
    public void fireSearchClick(String text) {
        FilterContainerInitEvent init = new FilterContainerInitEvent(this);
        for (FilterContainerInitListener listener : new ArrayList<>(initListeners)) {
            listener.filterContainerInit(init);
        }
        SearchClickEvent click = new SearchClickEvent(this);
        QFilter fast = null;
        for (FilterColumn column : init.getFastFilterColumns()) {
            if (text != null && !text.isEmpty()) {
                QFilter like = new QFilter(column.getFieldName(), "like", "%" + text + "%");
                fast = fast == null ? like : fast.or(like);
            }
        }
        if (fast != null) {
            click.getFastQFilters().add(fast);
        }
        for (SearchClickListener listener : new ArrayList<>(searchClickListeners)) {
            listener.click(click);
        }
    }
}
