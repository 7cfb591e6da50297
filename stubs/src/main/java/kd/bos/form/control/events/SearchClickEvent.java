// Stand-in of the host platform's API: the search button of a filter container was clicked.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<QFilter> fastQFilters = new ArrayList<>();

    public SearchClickEvent(Object source) {
        super(source);
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
