// Stand-in of the host platform's API: one validation error of an operation.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private final String errorCode;
    private final ErrorLevel level;
    private final String title;

    public ValidationErrorInfo(String fieldKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        super(pkValue, message);
        this.errorCode = errorCode;
        this.title = title;
        this.level = level;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getTitle() {
        return title;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
