// Stand-in of the host platform's API: the configuration of a form: its list form, app and plug-ins.
package kd.bos.form;

import java.io.Serializable;

public class FormConfig implements Serializable {
    private String listFormId;
    private String entityTypeId;
    private String appId;
    private String bizAppNumber;
    private final java.util.List<kd.bos.entity.plugin.Plugin> plugins = new java.util.ArrayList<>();

    public String getListFormId() {
        return listFormId;
    }

    public void setListFormId(String listFormId) {
        this.listFormId = listFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public java.util.List<kd.bos.entity.plugin.Plugin> getPlugins() {
        return plugins;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
