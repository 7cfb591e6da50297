// Stand-in of the host platform's API: the grid of a list: its filters, its selection and the row last clicked.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRowInfo;
    private QFilter filter;
    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private final ListFilterParameter clientQueryFilterParameter = new ListFilterParameter();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRowInfo) {
        this.currentSelectedRowInfo = currentSelectedRowInfo;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public ListFilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public ListFilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    /**
     * The rows the list of a form shows of its entity, as the client asks for them: read by the
     * data provider its listeners give (a plain one by default), under the list's filter and its
     * query and client query filters.
     */
    public DynamicObjectCollection fireLoad(String entityId) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener listener : new ArrayList<>(providerListeners)) {
            listener.createListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        List<QFilter> filters = new ArrayList<>();
        for (ListFilterParameter parameter : List.of(queryFilterParameter, clientQueryFilterParameter)) {
            filters.addAll(parameter.getQFilters());
            filters.add(parameter.getFilter());
        }
        filters.add(filter);
        filters.removeIf(java.util.Objects::isNull);
        provider.setEntityId(entityId);
        provider.setFilters(filters);
        return provider.getData(0, -1);
    }
}
