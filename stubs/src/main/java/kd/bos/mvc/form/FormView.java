// Stand-in of the host platform's API: the one plain implementation of a form view. It holds its
// show parameter, model, page cache, controls and plug-ins, and records what the user would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Forms;
import host.PageCache;
import host.Ui;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;

/**
 * Records what a user would see through host.Ui instead of sending actions to a browser client, as
 * the platform's view does. Messages, notifications, confirms, downloads and returned data are
 * shown as text, visibility and enabled states stay in maps, and client actions collect in a list.
 */
public class FormView implements IFormView {
    private FormShowParameter formShowParameter;
    private IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<Object> plugins = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    /** The states of entry rows' cells (field#row): the state and the row it was set on. */
    private final Map<String, Object[]> cells = new HashMap<>();
    private final ClientProxy clientProxy = new ClientProxy();
    private Object returnData;
    private boolean closed;

    public void initialize(FormShowParameter parameter) {
        this.formShowParameter = parameter;
        this.model = Forms.createModel(this, parameter);
        Forms.hiddenControls(parameter).forEach(key -> visible.put(key, Boolean.FALSE));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    /** The controls the plug-ins have looked up so far. */
    public List<Control> getControls() {
        return new ArrayList<>(controls.values());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> Forms.createControl(this, k));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        } else if (type == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        // The platform's view offers more services than these two; here any other type throws.
        throw new UnsupportedOperationException("FormView.getService " + type.getName());
    }

    @Override
    public IFormView getParentView() {
        return getViewNoPlugin(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getMainView() {
        IFormView view = this;
        while (view.getParentView() != null) {
            view = view.getParentView();
        }
        return view;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : Forms.view(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Forms.open(parameter, this);
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Forms.close(this);
        }
    }

    @Override
    public void activate() {
        Ui.show("activated", getEntityId());
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        Ui.show("returned data", data);
    }

    /** The user gets the file; a zip is shown with the names of the files in it. */
    @Override
    public void download(String url) {
        // Where the platform would pass the URL to the client, this reads the temp file itself and
        // lists a zip's entries, showing the bare URL when the file cannot be read as a zip.
        StringBuilder entries = new StringBuilder();
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            for (java.util.zip.ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.append(entries.length() == 0 ? " [" : ", ").append(entry.getName());
            }
        } catch (java.io.IOException | RuntimeException e) {
            entries.setLength(0);
        }
        Ui.show("download", url + (entries.length() == 0 ? "" : entries + "]"));
    }

    @Override
    public void sendFormAction(IFormView view) {
        // Actions of another view reach the client with this view's response: nothing to do here.
    }

    public Boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** Whether the field's cell on the entry row is left enabled: a state set on a row holds while that row stays there. */
    public Boolean isEnabled(String key, int row) {
        Object[] cell = cells.get(key + "#" + row);
        return cell == null || cell[1] != entryRow(key, row) ? Boolean.TRUE : (Boolean) cell[0];
    }

    /** The row of the entry that holds the field, null when there is none. */
    private Object entryRow(String key, int row) {
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties().containsKey(key)) {
                DynamicObjectCollection rows = model.getEntryEntity(property.getName());
                return row >= 0 && row < rows.size() ? rows.get(row) : null;
            }
        }
        return null;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            cells.put(key + "#" + row, new Object[]{value, entryRow(key, row)});
        }
    }

    @Override
    public void updateView() {
        // The user sees the model as it is; there is no client to refresh.
    }

    @Override
    public void updateView(String key) {
        // As updateView().
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        clientProxy.invokeControlMethod(key, "updateMetadata", metadata);
    }

    @Override
    public void showMessage(String message) {
        Ui.show("message", message);
    }

    @Override
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        Ui.show("message", message + " " + detail);
    }

    @Override
    public void showErrMessage(String message, String title) {
        Ui.show("error message", title + ": " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Ui.show("tip", message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay, how long the tip stays up on the platform's client, is ignored.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Ui.show("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Ui.show("success", message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The detail, options, confirm type and button names that shape the platform's dialog are
        // ignored; only the message and listener reach the host.
        Forms.confirm(this, message, listener);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return Forms.invokeOperation(this, operationKey);
    }

    /** The client actions this view sent, as (control key, method, arguments). */
    private static final class ClientProxy implements IClientViewProxy {
        private final List<Object[]> actions = new ArrayList<>();

        @Override
        public void invokeControlMethod(String key, String methodName, Object... args) {
            actions.add(new Object[]{key, methodName, args});
        }

        @Override
        public List<Object[]> getActions() {
            return actions;
        }
    }
}
