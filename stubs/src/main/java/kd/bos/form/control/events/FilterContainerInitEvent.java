// Stand-in of the host platform's API: a filter container initializes its columns.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
