/*
 * Builds and saves "ricc_log" records for one operation around a single held log object.
 * preWriteLog either loads an existing log by the fast-transfer id or builds a new one in state
 * "4". It then stamps the target data center, user and trace id, saves, and records the key.
 * preWriteBatchPackLog does the same for a batch pack scheme. While the work runs, the
 * buildEntrySyncLog methods add "synlogentry" rows and extend devmessage_tag on that object.
 * afterWriteLog or afterWriteEntryLog then sets state, counts and messages and saves again. A
 * pre-write call must come first because every later method reads the held log.
 */
package kd.sys.ricc.common.log.impl;

import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.log.AbstractLogRecord;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 构建发布日志
 *
 */
public class ConfigLogImpl extends ConfigLog {

    /**
     * Null until a pre-write method runs; shared by the after-write and entry methods.
     */
    private DynamicObject log;

    public void preWriteLog(String OpType, String taskId, long packId, long targetDataCenterId,
                            String userPhone, Object fastTransferLogId) {
        // With an id, the stored log is reused and its optype and state stay as loaded.
        if (!Objects.isNull(fastTransferLogId)){
            this.log = this.queryFastTransferLog(fastTransferLogId);
        }else{
            this.log = buildCommonLog(packId, taskId);
            this.log.set("optype", OpType);
            this.log.set("state", "4");
        }

        this.log.set("targetdatacenter", targetDataCenterId);
        this.log.set("targetdatacenteruser", userPhone);
        this.log.set("traceid", (RequestContext.get()).getTraceId());
        writeLog("ricc_log", this.log);

        // The key is read after the save and kept through setLogId.
        setLogId(this.log.getPkValue());
    }

    public DynamicObject buildLog(long packId, int totalCount, int successCount, String OpType, String taskId, AbstractLogRecord logRecord) {
        // State is "1" when every item succeeded and there was at least one, "3" when only some
        // succeeded, and "2" otherwise. Examples: 10 of 10 gives "1", 4 of 10 gives "3", 0 of 10
        // and 0 of 0 give "2".
        String state = "2";
        if (totalCount > 0 && totalCount == successCount) {
            state = "1";
        } else if (successCount > 0 && successCount < totalCount) {
            state = "3";
        }

        DynamicObject oneLog = buildCommonLog(packId, taskId);

        oneLog.set("optype", OpType);
        oneLog.set("state", state);
        oneLog.set("state", state);
        oneLog.set("successcount", successCount);
        oneLog.set("failedcount", totalCount - successCount);

        setDetailLogMessage(logRecord, oneLog);

        return oneLog;
    }

    public void afterWriteLog(int totalCount, int successCount, AbstractLogRecord logRecord) {
        // Same state rules as buildLog, applied to the held log.
        String state = "2";
        if (totalCount > 0 && totalCount == successCount) {
            state = "1";
        } else if (successCount > 0 && successCount < totalCount) {
            state = "3";
        }

        this.log.set("state", state);
        this.log.set("successcount", successCount);
        this.log.set("failedcount", totalCount - successCount);

        setDetailLogMessage(logRecord, this.log);

        // Second save of the held object, after the one done in pre-write.
        writeLog("ricc_log", this.log);
    }

    public void afterWriteEntryLog(int totalCount, int successCount, AbstractLogRecord logRecord){
        // When the held log has entry rows, the passed counts are replaced: the total becomes the
        // row count and success counts rows with status "1". Example: rows with status "1", "0",
        // "1" give 2 of 3 and state "3". With no rows, the caller's counts are used.
        DynamicObjectCollection EntryLog = this.getLog().getDynamicObjectCollection("synlogentry");
        if(EntryLog.size()>0){
            this.log.set("synlogentry", EntryLog);
            totalCount = EntryLog.size();
            successCount = getSuccessCountByLogEntry(EntryLog);
        }

        afterWriteLog(totalCount, successCount, logRecord);
    }

    private void setDetailLogMessage(AbstractLogRecord logRecord, DynamicObject log) {
        if (logRecord != null) {
            // getUseTime runs before getEndTime because it fills in an unset end time, so
            // opendtime gets that value rather than zero.
            log.set("usetime", logRecord.getUseTime());
            log.set("opendtime", Long.valueOf(logRecord.getEndTime()));
            // The short field keeps 25 characters plus "..."; a 30-character message keeps its
            // first 25. message_tag holds the full text.
            log.set("message", logRecord.getMessageStr().length() > 25 ? logRecord.getMessageStr().substring(0, 25) + "..." : logRecord.getMessageStr());

            log.set("message_tag", logRecord.getMessageStr());

            String devLog = log.getString("devmessage");
            String devLogTag = log.getString("devmessage_tag");
            // The short developer field is filled only while empty, so the first summary stays.
            if (StringUtils.isEmpty(devLog)){
                log.set("devmessage", logRecord.getDevMessageStr().length() > 25 ? logRecord.getDevMessageStr().substring(0, 25) + "..." : logRecord.getDevMessageStr());
            }
            // New developer text is added to the existing devmessage_tag. Beyond 10000 characters
            // it is cut to 10000 and a localized notice is appended.
            String devLogs = (devLogTag + logRecord.getDevMessageStr());
            if (devLogs.length() > 10000){
                String tpl = ResManager.loadKDString("当前堆栈错误提示信息超长，已做截断处理，如需查询详细信息，请联系管理员协助查看monitor",
                        "ConfigLogImpl_0", "sys-ricc-common", new Object[0]);
                log.set("devmessage_tag", devLogs.substring(0, 10000) + tpl);
            } else{
                log.set("devmessage_tag", devLogs);
            }
        }
    }

    public DynamicObject buildCommonLog(long packId, String taskId) {
        // Creates an unsaved object stamped with packet, current user, task id and the current
        // time.
        DynamicObject logRecord = BusinessDataServiceHelper.newDynamicObject("ricc_log");
        logRecord.set("packet", Long.valueOf(packId));
        logRecord.set("opuser", (UserServiceHelper.getCurrentUserId()));
        logRecord.set("taskid", taskId);
        logRecord.set("optime", Long.valueOf(System.currentTimeMillis()));
        return logRecord;
    }

    public void preWriteBatchPackLog(String OpType, String taskId, long packId, Object batchPackSchemeId) {
        this.log = buildCommonLog(packId, taskId);
        this.log.set("optype", OpType);
        this.log.set("state", "4");
        // The scheme is set only when an id is given.
        if (batchPackSchemeId != null) {
            this.log.set("batchpackscheme", batchPackSchemeId);
        }
        this.log.set("traceid", (RequestContext.get()).getTraceId());
        writeLog("ricc_log", this.log);

        setLogId(this.log.getPkValue());
    }

    public DynamicObject queryFastTransferLog(Object fastTransferLogId) {
        // Loads the full "ricc_log" object by primary key.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(fastTransferLogId, "ricc_log");
        return log;
    }

    private int getSuccessCountByLogEntry(DynamicObjectCollection entryLog) {
        int result = 0;
        for (DynamicObject oneEntryLog : entryLog) {
            // Only the exact status "1" counts as success.
            if (StringUtils.equals("1", oneEntryLog.getString("entrysynstatus"))) {
                result++;
            }
        }
        return result;
    }

    public void buildEntrySyncLogWithException(String entrySynStatus, String exceptionMsg, Throwable e, int seq, int entrySuccessCount, int entryFailedCount) {
        // Turns the throwable into text through CommonUtil, then delegates.
        String exceptionStackTrace = CommonUtil.getExceptionDetailInfo(e);
        buildEntrySyncLogWithException(entrySynStatus, exceptionMsg, exceptionStackTrace, seq, entrySuccessCount, entryFailedCount);
    }

    public void buildEntrySyncLogWithException(String entrySynStatus, String exceptionMsg, String exceptionStackTrace, int seq, int entrySuccessCount, int entryFailedCount) {
        // The entry row is always added, even when the trace is empty or skipped below.
        buildEntrySyncLogWithMsg(entrySynStatus, exceptionMsg, seq, entrySuccessCount, entryFailedCount);

        if (StringUtils.isNotEmpty(exceptionStackTrace)) {
            String devLog = getLog().getString("devmessage_tag");
            // 超过10000个字符的不做详细的记录
            if (devLog.length() > 10000){
                return;
            }
            // The localized template joins the existing text, a line naming row seq, and the
            // trace, with line breaks between them.
            String logTpl = ResManager.loadKDString("%1$s%n第%2$d行：%n%3$s", "ConfigLogImpl_1", "sys-ricc-common", new Object[0]);
            String newDevlog = String.format(logTpl, devLog, seq, exceptionStackTrace);
            getLog().set("devmessage_tag", newDevlog);
        }
    }

    public void buildEntrySyncLogWithMsg(String entrySynStatus, String entryMsg, int seq, int entrySuccessCount, int entryFailedCount) {
        // Adds a row to the held log's collection; it is saved only when an after-write save runs.
        DynamicObject synLogEntry = getLog().getDynamicObjectCollection("synlogentry").addNew();
        synLogEntry.set("seq", seq);
        synLogEntry.set("entrysuccesscount", entrySuccessCount);
        synLogEntry.set("entryfailedcount", entryFailedCount);
        synLogEntry.set("entrysynstatus", entrySynStatus);
        if (StringUtils.isNotEmpty(entryMsg)) {
            // The short synlog has its blanks removed by replaceBlank and is cut to 165 characters
            // plus "...", while synlog_tag keeps the raw text. A null or empty message leaves both
            // unset.
            String logNoBlank = StringUtils.replaceBlank(entryMsg);
            synLogEntry.set("synlog", logNoBlank.length() > 165 ? logNoBlank.substring(0, 165) + "..." : logNoBlank);
            synLogEntry.set("synlog_tag", entryMsg);
        }
    }

    public DynamicObject getLog() {
        return this.log;
    }
}
