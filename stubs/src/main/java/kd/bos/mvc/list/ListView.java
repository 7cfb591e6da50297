// Stand-in of the host platform's API: the view of a list: the rows of its entity and the selection.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}
