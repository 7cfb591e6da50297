// Stand-in of the host platform's API: what an operation did: the keys it handled and its errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /**
     * In this stub it returns the error list itself, whereas the platform's method also adds the
     * validators' messages.
     */
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }

    public List<OperateErrorInfo> getValidateResult() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
        success = false;
    }
}
