// Stand-in of the host platform's API: an operation about to run; a plug-in may cancel it.
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
    private final String operationKey;
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
