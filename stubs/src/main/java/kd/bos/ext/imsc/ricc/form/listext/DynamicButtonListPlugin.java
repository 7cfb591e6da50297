// Stand-in of the host platform's API: the list plug-in a configuration item's list gets with its
// packet buttons: the selected rows go into a packet (addpacket) or into a new packet that is
// transferred (fasttransfer), after the item's custom parameter page where it has one.
package kd.bos.ext.imsc.ricc.form.listext;

import java.lang.reflect.InvocationTargetException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class DynamicButtonListPlugin extends AbstractListPlugin {
    private static final String ADD_PACKET = "addpacket";
    private static final String FAST_TRANSFER = "fasttransfer";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!ADD_PACKET.equals(key) && !FAST_TRANSFER.equals(key)) {
            return;
        }
        String custParamPage = (String) getView().getFormShowParameter().getCustomParam("custParamPage");
        if (custParamPage == null || custParamPage.isEmpty()) {
            openPacketForm(key, null);
        } else {
            // The item's parameter page comes first; what it returns is handed on as custParam.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(custParamPage);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(parameter);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        if ((ADD_PACKET.equals(e.getActionId()) || FAST_TRANSFER.equals(e.getActionId())) && e.getReturnData() instanceof Map) {
            openPacketForm(e.getActionId(), (Map<String, Object>) e.getReturnData());
        }
    }

    /** The configuration center's ConfigItemHelper opens its packet or transfer page on the selected rows. */
    private void openPacketForm(String key, Map<String, Object> custParam) {
        String method = ADD_PACKET.equals(key) ? "openAddPacketForm" : "openAddTransferForm";
        try {
            Class.forName("kd.sys.ricc.business.configitem.ConfigItemHelper")
                    .getMethod(method, ListSelectedRowCollection.class, String.class, Map.class, IFormView.class, String.class)
                    .invoke(null, getSelectedRows(), getView().getPageId(), custParam, getView(), getPluginName());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
