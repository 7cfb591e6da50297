// Stand-in of the host platform's API: the base of list plug-ins, called as a list queries, shows and opens its rows.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** The rows the user selected on the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }
}
