/*
 * Defines the lifecycle of an operation log. A pre-write step builds the log object, saves it and
 * records its key through setLogId. An after-write step fills in counts and messages from an
 * AbstractLogRecord and saves again. buildLog assembles a finished log object without saving it.
 * writeLog is the shared save path: a failed save result is only written to the error log, while
 * an exception is rethrown.
 */
package kd.sys.ricc.common.log;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 构建日志
 *
 */
public abstract class ConfigLog {
    private static final Log logger = LogFactory.getLog(ConfigLog.class);

    /**
     * Primary key of the log saved by a pre-write step; null until a subclass sets it.
     */
    private Object logId;

    public Object getLogId() {
        return this.logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public abstract DynamicObject buildCommonLog(long packId, String taskId);

    public abstract void preWriteBatchPackLog(String OpType, String taskId, long packId, Object batchPackSchemeId);

    public abstract DynamicObject buildLog(long packId, int totalCount, int successCount, String OpType, String taskId, AbstractLogRecord logRecord);

    public abstract void preWriteLog(String OpType, String taskId, long packId, long targetDataCenterId, String userPhone, Object fastTransferLogId);

    public abstract void afterWriteLog(int totalCount, int successCount, AbstractLogRecord logRecord);

    /**
     * 保存日志对象，保存失败时记录错误信息
     */
    public void writeLog(String entityNumber, DynamicObject dynamicObject) {
        try {
            // Saves a single object with default options. When the result is unsuccessful, its
            // errors and validation messages are appended to a localized prefix and logged, and
            // the method returns normally, so callers get no failure signal.
            OperationResult operationResult = SaveServiceHelper.saveOperate(entityNumber, new DynamicObject[]{dynamicObject}, OperateOption.create());

            if (!operationResult.isSuccess()) {
                StringBuilder errorMessage = new StringBuilder(ResManager.loadKDString("创建对象失败",
                        "ConfigLog_0", "sys-ricc-common", new Object[0]));
                logger.error(errorMessage.append(operationResult.getAllErrorOrValidateInfo()).toString());


            }

        } catch (Exception ex) {
            // Any exception from the save, runtime ones included, is rethrown as a KDException
            // with the data-source error code and the original message.
            throw new KDException(ex, BosErrorCode.dataSource, new Object[]{ex.getMessage()});
        }
    }
}
