// Stand-in of the host platform's API: names the callback id and plug-in that get a confirm's answer.
package kd.bos.form;

import java.io.Serializable;

public class ConfirmCallBackListener implements Serializable {
    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.className = plugin == null ? null : plugin instanceof String ? (String) plugin : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
