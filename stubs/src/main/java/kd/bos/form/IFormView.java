// Stand-in of the host platform's API: an open form: its parameter, data, controls and what it shows the user.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void close();

    void activate();

    void returnDataToParent(Object data);

    /** Offers the user the file at the URL for download. */
    void download(String url);

    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showErrMessage(String message, String title);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    OperationResult invokeOperation(String operationKey);
}
