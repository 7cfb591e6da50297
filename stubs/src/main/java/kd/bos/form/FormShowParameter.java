// Stand-in of the host platform's API: what to open: the form, its custom parameters, its caller.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter implements Serializable {
    private String formId;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private String parentPageId;
    private String rootPageId;
    private String caption;
    private String appId;
    private String serviceAppId;
    private boolean sendToClient = true;
    private boolean showTitle = true;
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new HashMap<>();
    private final List<String> custPlugins = new ArrayList<>();
    private FormConfig formConfig;

    /** A parameter from a map of its parts: formId, pageId, parentPageId, caption, appId, customParams. */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) map.get("formId"));
        if (map.get("pageId") != null) {
            parameter.setPageId((String) map.get("pageId"));
        }
        parameter.setParentPageId((String) map.get("parentPageId"));
        parameter.setCaption((String) map.get("caption"));
        parameter.setAppId((String) (map.get("appId") != null ? map.get("appId") : map.get("app")));
        if (map.get("customParams") instanceof Map) {
            parameter.setCustomParams((Map<String, Object>) map.get("customParams"));
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId == null ? pageId : rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId == null ? appId : serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = new HashMap<>(customParams);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }
}
