/*
 * Runs a one-shot quick transfer in four steps. It creates a new configuration data packet, adds
 * the selected rows to it, submits and audits the packet, and then runs PacketFastTransferTask in
 * the same thread. Progress is reported throughout through ProgressBack. A ricc_log record,
 * created and saved by initTask, tracks the run, and recordPacketLog completes it in the finally
 * block with timing, state and counts. The steps share state through fields. A failing step
 * reports through progressBack.fail and sets isFail instead of throwing, and doTask checks isFail
 * after each step so later steps are skipped. The total and complete fields carry row counts from
 * packing into the final log.
 */
package kd.sys.ricc.business.fasttransfer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddDataPacketTask;
import kd.sys.ricc.business.datapacket.schedule.AddTaskClick;
import kd.sys.ricc.business.datapacket.schedule.BatchPackTaskHandler;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.ProgressBack;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.business.schedule.TaskIf;
import kd.sys.ricc.business.transfer.PacketFastTransferTask;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

public class AddTransferTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(AddTransferTask.class);
    
    /**
     * Key used both in this task's progress data and in the data reported by the dispatched
     * packing job.
     */
    private static final String COMPLETE = "complete";
    
    private static final String TOTAL = "total";
    
    /**
     * Describes the packet created by createPacket: its name, id and number. It is set even when
     * the packet save fails, and recordPacketLog reads it.
     */
    private ListSelectedRow selectPacket;

    /**
     * The rows the caller selected, deserialized from the "selectedData" string in the context
     * map.
     */
    private ListSelectedRowCollection dataRows;

    private ProgressBack progressBack;

    /**
     * The ricc_log record for this run. excuteTransferTask replaces it with a freshly loaded copy
     * after the transfer task has written its outcome into the same record.
     */
    private DynamicObject packetLog;
    
    /**
     * Set by any step that fails. doTask reads it to stop early, and recordPacketLog reads it to
     * choose the final state.
     */
    private boolean isFail= false;
    
    /**
     * Held as a string because it is placed in, and read back from, progress data maps;
     * recordPacketLog parses it as an int, so it must stay numeric.
     */
    private String total = "0";
    
    private String complete = "0";
    
    /**
     * When this equals "transferandsyn", the progress text also announces a data sync and the
     * failure counts are taken from the log's sync entry.
     */
    private String transferType;
    
    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> contextMap) {
        
        // Runs outside the try, so an exception here leaves realExecute without the progress
        // completion or the log update in the finally block.
        initTask(contextMap);
        
        try {
            
            doTask(contextMap);
            
        } catch(Exception e) {
            logger.error(taskId + "添加传输任务执行发生异常：", e);
            isFail = true;
            progressBack.fail(CommonUtil.getExceptionDetailInfo(e));
            // This return still runs the finally block, so progress is completed and the log
            // record is updated on both the success and the failure path.
            return;
        } finally {
            progressBack.complete();
            recordPacketLog();
        }
        
    }

    private void initTask(Map<String, Object> contextMap) {
        transferType = (String)contextMap.get("transfertype");
        String selectedDataStr = (String) contextMap.get("selectedData");
        dataRows = ListSelectedRowCollection.deSerialize(selectedDataStr);
        // taskId is the field inherited from the base task, so progress is reported under this
        // task's own id.
        progressBack = new ProgressBack(taskId);
        
        // 获取中间表的DO
        packetLog = BusinessDataServiceHelper.newDynamicObject("ricc_log");
        // The id is generated before saving so it can go into the progress data and be passed to
        // the transfer task as fasttransferlogid.
        packetLog.set("id", DB.genLongId("ricc_log"));
        packetLog.set("name", contextMap.get("packetname"));
        packetLog.set("opuser", UserServiceHelper.getCurrentUserId());
        packetLog.set("taskid", taskId);
        packetLog.set("optime", System.currentTimeMillis());
        // The initial state is always replaced with "1" or "2" in recordPacketLog.
        packetLog.set("optype", "4");
        packetLog.set("state", "4");
        packetLog.set("traceid", RequestContext.get().getTraceId());
        // The bill number is generated from the partly filled object, so it comes after the other
        // fields have been set.
        String logNumber = CodeRuleServiceHelper.getNumber("ricc_log", packetLog, null);
        packetLog.set("billno",  logNumber);
        // Saved at once so the record already exists when the transfer task loads it and writes
        // its outcome into it.
        SaveServiceHelper.save(new DynamicObject[] {packetLog});
    }

    private void doTask(Map<String, Object> contextMap) {
        // Publishes the log id in the progress data so whoever watches this task can find its
        // ricc_log record.
        progressBack.custData.put("packetLogId", packetLog.get("id"));
        StringBuilder taskDesc = new StringBuilder();
        createPacket(contextMap);
        if(isFail) {
            return;
        }
        
        // Starts as the number of selected rows, for example "1500" for 1500 rows. The background
        // packing job can overwrite it with its own figures.
        total = String.valueOf(dataRows.size());
        
        progressBack.custData.put(TOTAL,total);
        progressBack.custData.put(COMPLETE,complete);
        
        //执行打包
        taskDesc.append(ResManager.loadKDString("正在进行数据打包...", "AddTransferTask_0", "sys-ricc-platform", new Object[0]));
        // Progress marks are 0 at packing, 50 after packing, 60 at transfer start and 99 after the
        // transfer. The background packing path reports half of its job's progress, so it stays
        // between 0 and 50.
        progressBack.feedbackProgress(0, taskDesc.toString());
        
        doPacket(selectPacket,contextMap);
        if(isFail) {
            return;
        }
        
        //提交并审核传输包
        taskDesc.append(ResManager.loadKDString("\n打包完成，正在提交审核传输包...", "AddTransferTask_1", "sys-ricc-platform", new Object[0]));
        progressBack.feedbackProgress(50, taskDesc.toString());
        // createPacket stored a long key, so this cast matches the stored type.
        long packetId = (Long)selectPacket.getPrimaryKeyValue();
        
        submitAndAuditPacket(packetId);
        if(isFail) {
            return;
        }
        //执行传输
        taskDesc.append(ResManager.loadKDString("\n开始执行传输包传输...", "AddTransferTask_2", "sys-ricc-platform", new Object[0]));
        if(StringUtils.equals(transferType, "transferandsyn")) {
            taskDesc.append(ResManager.loadKDString("\n开始执行数据同步...", "AddTransferTask_12", "sys-ricc-platform", new Object[0]));
        }
        // Published before the transfer starts so observers see an executing status while
        // excuteTransferTask runs.
        progressBack.custData.put("transferstatus", TransferStatusEnum.Excuting.getVal());
        progressBack.feedbackProgress(60, taskDesc.toString());
        
        excuteTransferTask(contextMap,packetId);
        
        progressBack.feedbackProgress(99, taskDesc.toString());
        
    }

    private void createPacket(Map<String, Object> contextMap) {
        Object packetVersionId = contextMap.get("packetversion");
        String packetName = (String)contextMap.get("packetname");
        String description = (String)contextMap.get("description");
        DynamicObject newPacket;
        // The id is generated before saving, so selectPacket can carry it even if the save fails.
        long packetId = DB.genLongId("ricc_datapacket");
        newPacket = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        newPacket.set("id", packetId);
        newPacket.set("packetversion", packetVersionId);
        newPacket.set("status", "A");// 传输包正在创建
        newPacket.set("creator", RequestContext.get().getCurrUserId());
        newPacket.set("createtime", System.currentTimeMillis());
        newPacket.set("dltrcount", 0);
        newPacket.set("enable", "1");
        newPacket.set("packettype", DataPacketTypeEnum.CONFIG.getVal());
        newPacket.set("name", packetName);
        String packetNumber = CodeRuleServiceHelper.getNumber("ricc_datapacket", newPacket, null);
        newPacket.set("number", packetNumber);
        newPacket.set("remarks", description);
        newPacket.set("datasource", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal());
        newPacket.set("lockedstatus", PacketLockEnum.NOT_LOCKED.getVal());
        // A save failure is reported and flagged rather than thrown. selectPacket is still built
        // below, so recordPacketLog can name the packet.
        try {
            SaveServiceHelper.save(new DynamicObject[] {newPacket});
        } catch (Exception e) {
            String errMsg = ResManager.loadKDString("传输包创建失败：", "AddTransferTask_3", "sys-ricc-platform", new Object[0]);
            progressBack.fail(errMsg+CommonUtil.getExceptionDetailInfo(e));
            isFail = true;
        }
        
        
        selectPacket = new ListSelectedRow();
        selectPacket.setName(packetName);
        selectPacket.setPrimaryKeyValue(packetId);
        selectPacket.setNumber(packetNumber);
    }
    
    public void doPacket(ListSelectedRow selectedPacket,Map<String, Object> contextMap) {

        Object selectGuideId = contextMap.get("guideId");
        String parentPageId = (String)contextMap.get("parentPageId");
        String packetType = (String)contextMap.get("packettype");
        
        @SuppressWarnings("unchecked")
        Map<String, Object> custParam = (Map<String, Object>)contextMap.get("custParam");
        
        // Up to 1000 rows are packed inline in this thread; for example, 800 rows take this
        // branch. Larger selections, such as 1500 rows, are handed to a dispatched
        // AddDataPacketTask job.
        if(dataRows.size()<=1000) {
            SdpOutputParams sdpOutputParams =
                    SubDataPacketDispatch.exportPacket(packetType, selectGuideId, selectedPacket, dataRows, parentPageId, custParam, null);
            
            String msgTpl = ResManager.loadKDString("添加到传输包失败：%s", "AddTransferTask_4", "sys-ricc-platform", new Object[0]);
            
            // The result is checked before its "subDataPacket" parameter is read.
            if (!sdpOutputParams.isSuccess()) {
                progressBack.fail(String.format(msgTpl, sdpOutputParams.getErrorStr()));
                isFail = true;
                return;
            }
            try {
                DynamicObject subDataPacket = (DynamicObject)sdpOutputParams.getParam().get("subDataPacket");
                SubDataPacketDispatch.saveSubDataPacket(selectedPacket.getPrimaryKeyValue(), subDataPacket);
            } catch (RiccBizException e) {
                logger.error("添加到传输包后保存时失败", e);
                progressBack.fail(String.format(msgTpl, e.getMessage()));
                isFail = true;
                return;
            }
            // Inline packing handles every selected row, so the complete count becomes the full
            // total.
            progressBack.custData.put(COMPLETE,total);
            complete = total;
            
        }else {
            
            // The caller's context map is changed here to pass the packet and the pack mode to the
            // dispatched job. The same map is later read by excuteTransferTask.
            contextMap.put("selectedPacket", selectedPacket);
            contextMap.put("packmode", PackMode.ADD_DIRECTLY.getValue());
            String jobName = ResManager.loadKDString("添加到传输包", "AddTransferTask_5", "sys-ricc-platform", new Object[0]);
            JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(jobName, AddDataPacketTask.class.getName(), AddTaskClick.class.getName(), null, contextMap);
            jobFormInfo.getJobInfo().setAppId("ricc");
            // This local taskId is the dispatched job's id, separate from the inherited field that
            // progressBack uses.
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            try {
                // Each update from the job passes through ifUpdate, which copies the job's counts
                // into this task's progress. Failures are checked only after wait2End returns.
                new TaskHandler(taskId, new TaskIf() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void ifUpdate(TaskInfo taskInfo) {
                        Map<String, Object> addTaskData = ScheduleUtil.getTaskCustData(taskInfo);
                        // getOrDefault keeps the previous value while the job has not yet reported
                        // a count.
                        total = (String)addTaskData.getOrDefault(TOTAL, total);
                        complete = (String)addTaskData.getOrDefault(COMPLETE, complete);
                        progressBack.custData.put(TOTAL,total);
                        progressBack.custData.put(COMPLETE,complete);
                        // The job's progress is halved; for example, job progress 80 shows as 40,
                        // which keeps packing below the 50 mark doTask sets next.
                        progressBack.feedbackProgress(taskInfo.getProgress() / 2, ResManager.loadKDString("正在进行数据打包", "AddTransferTask_6", "sys-ricc-platform", new Object[0]));
                    }
                }).wait2End();
                // A non-null record means the batch job logged a failure; its message becomes this
                // task's failure.
                LogRecorder failure = BatchPackTaskHandler.getTaskFailure(taskId);
                if (failure != null) {
                    progressBack.fail(failure.getMessageStr());
                    isFail = true;
                }
            } catch (RiccBizException e) {
                logger.error("添加传输任务，后台执行传输包传输时失败", e);
                String message = ResManager.loadKDString("添加传输包任务执行失败", "AddTransferTask_7", "sys-ricc-platform", new Object[0]);
                progressBack.fail(message + e.getMessage());
                isFail = true;
            }
            
        
        }

    }
    
    private void submitAndAuditPacket(long packetId) {
        
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        //部分审核
        option.setVariableValue("isStrict", "false");
        
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ricc_datapacket", new Object[] {packetId},option);
        // Audit runs only if submit succeeded, so result holds the operation that failed, and the
        // message below comes from that operation.
        if (result.isSuccess()) {
            result = OperationServiceHelper.executeOperate("audit", "ricc_datapacket",new Object[] {packetId},option);
        }
        
        if(!result.isSuccess()) {
            String message = ResManager.loadKDString("传输包提交审核失败：", "AddTransferTask_8", "sys-ricc-platform", new Object[0]);
            progressBack.fail(message + result.getMessage()+result.getAllErrorOrValidateInfo());
            isFail = true;
        }
    }
    
    private void excuteTransferTask(Map<String, Object> contextMap, long packetId) {
        
        Map<String, Object> transferParam = new HashMap<String, Object>(2);
        transferParam.put("transfertype", contextMap.get("transfertype"));
        transferParam.put("targetdatacenter", contextMap.get("targetdatacenter"));
        transferParam.put("targetdatacenteruser", contextMap.get("targetdatacenteruser"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // The transfer task receives exactly one selected row, the new packet, in serialized form.
        rows.add(new ListSelectedRow(packetId));
        transferParam.put("selectRows", rows.serialize());
        
        // 新增中间表参数，方便任务执行将结果更新到一快速传输对外的中间表
        transferParam.put("fasttransferlogid", packetLog.getPkValue());
            
        try {
            PacketFastTransferTask task = new PacketFastTransferTask();
            // A fresh global id keeps the inline transfer task's progress apart from this task's
            // own id.
            task.setTaskId(String.valueOf(DB.genGlobalLongId())); // 设置任务id，此处用一个不重复的id
            // Runs synchronously in this thread; only RiccBizException is handled here, and other
            // exceptions reach realExecute's catch.
            task.realExecute(RequestContext.get(), transferParam);
        }  catch (RiccBizException e) {
            logger.error("添加传输任务，后台执行传输包传输任务时失败", e);
            String message = ResManager.loadKDString("传输包传输任务执行失败", "AddTransferTask_10", "sys-ricc-platform", new Object[0]);
            progressBack.fail(message + e.getMessage());
            isFail = true;
            return;
        }
        
        // 更新中间表内容，将传输包传输任务传递过来的状态更新到自己的中间表。
        packetLog = BusinessDataServiceHelper.loadSingle(packetLog.getPkValue(), "ricc_log");
        String status = packetLog.getString("state");
        // A log state of "3" or "2" written by the transfer task is treated as failure, and its
        // message_tag text becomes the failure message.
        if (StringUtils.equals(status, "3") || StringUtils.equals(status, "2")) {
            String errMsg = packetLog.getString("message_tag");
            progressBack.fail(errMsg);
            isFail = true;
            return;
        }
    }

    private void recordPacketLog() {
        // 计算耗时时间
        long endTime = System.currentTimeMillis();
        // The elapsed time runs from the optime set in initTask to now.
        String timeCost = TimeCostUtil.getUsedTime(packetLog.getDate("optime").getTime(), endTime);
        packetLog.set("usetime", timeCost);
        packetLog.set("opendtime", endTime);
        // 设置字段数据
        if (selectPacket != null) {
            packetLog.set("name", selectPacket.getName());
            packetLog.set("packet", selectPacket.getPrimaryKeyValue());
        }
        if(isFail) {
            String msg = (String)progressBack.custData.get("failmessage");
            // A message longer than 255 characters is cut to its first 200; for example, a
            // 300-character message keeps 200 and a 250-character one is kept whole. The full text
            // goes to message_tag.
            String msgHead = (msg != null && msg.length() > 255) ? msg.substring(0, 200) : msg;
            packetLog.set("message", msgHead);
            packetLog.set("message_tag", msg);
            packetLog.set("state", "2");
        }else {
            packetLog.set("state", "1");
        }
        
        // Still "0" if doTask stopped before counting the rows.
        int totalCount = Integer.parseInt(total);
        String logState = packetLog.getString("state");
        // State "1" reports every row as succeeded. Otherwise every row counts as failed, unless a
        // sync run recorded its own counts.
        if(StringUtils.equals(logState, "1")) {
            packetLog.set("successcount", totalCount);
            packetLog.set("failedcount", 0);
        }else {
            packetLog.set("successcount", 0);
            packetLog.set("failedcount", totalCount);
            if(StringUtils.equals(transferType, "transferandsyn")) {
                DynamicObjectCollection synLogEntry = packetLog.getDynamicObjectCollection("synlogentry");
                if(synLogEntry.size()>0) {
                    int entrySuccessCount = (synLogEntry.get(0)).getInt("entrysuccesscount");
                    int entryFailedCount = (synLogEntry.get(0)).getInt("entryfailedcount");
                    // Both counts at zero means the sync entry holds no results, so the
                    // total-based failure counts are kept.
                    if(entrySuccessCount!=0 || entryFailedCount!=0) {
                        packetLog.set("successcount", entrySuccessCount);
                        packetLog.set("failedcount", entryFailedCount);
                    }
                }
            }
        }
        // Saves over the record created in initTask, or over the copy reloaded after the transfer.
        SaveServiceHelper.save(new DynamicObject[] {packetLog});
    }
    
    
}
