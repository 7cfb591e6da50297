// Stand-in of the host platform's API: names the plug-in and action that get a child form's returned data.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
