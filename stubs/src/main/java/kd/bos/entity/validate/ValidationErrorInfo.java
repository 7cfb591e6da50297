// Stand-in of the host platform's API: one validation error of an operation.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo(String fieldKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        super(pkValue, message);
    }
}
