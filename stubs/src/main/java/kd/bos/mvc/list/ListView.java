// Stand-in of the host platform's API: the view of a list: the rows of its entity and the selection.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    /** The rows the list shows, as its plug-ins left them. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}
