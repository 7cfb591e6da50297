/*
 * Runs as a scheduled serial task that adds selected records, or, for the metadata export form,
 * selected applications, to one chosen transport packet. realExecute reads all its inputs from the
 * task parameter map and resolves the target packet. It then either takes the metadata export path
 * or asks SubDataPacketDispatch to build a sub data packet, which it saves under the packet's
 * primary key when the build succeeds. Progress and failures go through one lazily created
 * AddPacketProgress bound to the task id. In add-directly pack mode an operation log is
 * pre-written before the work and completed afterwards with total and success counts.
 */
package kd.sys.ricc.business.datapacket.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.metadata.MetaDataExportHandler;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.log.AbstractLogRecord;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

public class AddDataPacketTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(AddDataPacketTask.class);

    /**
     * Form id that sends realExecute down the metadata export path instead of the sub data packet
     * path.
     */
    private static final String RICC_METADATA_EXPORT = "ricc_metadata_export";

    /**
     * Created by getAddPacketProgress; realExecute later reads this field directly for the total,
     * which works because the progress feedback before exportPacket always creates it first.
     */
    private AddPacketProgress addPacketProgress;

    /**
     * One ConfigLog per task: preWriteLog and the later afterWriteLog in addLog must use this same
     * instance so the completion lands on the pre-written entry.
     */
    private final ConfigLog configLog = new ConfigLogImpl();

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        // When the caller passed a custParam map it is used as is, so putting "filters" into it
        // also changes the caller's map.
        Map<String, Object> custParam = getCustParam(map);
        custParam.put("filters", map.get("filters"));
        Object selectGuideId = map.get("guideId");

        String pageId = (String) map.get("parentPageId");
        String formId = (String) map.get("formId");

        String packMode = (String) map.get("packmode");
        String packetType = (String) map.get("packettype");

        ListSelectedRow selectedPacket = getSelectedPacket(map);
        // Without a packet the task fails and returns before any log is pre-written, so no
        // afterWriteLog follows.
        if (selectedPacket == null) {
            //找不到对应的传输包
            String msg = ResManager.loadKDString("添加到传输包失败, 请先创建或选择传输包再执行任务", "AddDataPacketTask_0", "sys-ricc-platform", new Object[0]);
            logger.error("AddDataPacketTask.getSelectedPacket.error:配置项id:" + selectGuideId + msg);
            getAddPacketProgress().fail(msg);
            return;
        }

        //添加即打包:预记录日志
        if (PackMode.ADD_DIRECTLY.getValue().equals(packMode)) {
            // Only add-directly mode pre-writes the log; the closing addLog call for the record
            // path is guarded by the same check.
            configLog.preWriteLog("3", taskId, (Long) selectedPacket.getPrimaryKeyValue(), 0L, "", null);
        }

        // The metadata path ignores selectedData, packettype and custParam and completes progress
        // itself, hence the early return.
        if (RICC_METADATA_EXPORT.equals(formId)) {
            metadataPacket(pageId, selectedPacket);
            return;
        }

        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        String selectedDataStr = (String) map.get("selectedData");
        // With no selectedData an empty collection is passed on, so progress starts as 0 of 0.
        if (!StringUtils.isEmpty(selectedDataStr)) {
            listSelectedRows = ListSelectedRowCollection.deSerialize((String) map.get("selectedData"));
        }

        // Sets the progress total to the row count with none done; the same progress object is
        // handed to exportPacket, which can update it.
        getAddPacketProgress().feedbackProgress(listSelectedRows.size(), 0);

        //生成子数据包
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // Preset to failure so that if exportPacket throws, this default object still reports
        // failure and receives the catch's message.
        sdpOutputParams.setSuccess(false);
        StringBuilder errMessage = new StringBuilder();
        try {
            sdpOutputParams = SubDataPacketDispatch.exportPacket(packetType, selectGuideId, selectedPacket, listSelectedRows,
                    pageId, custParam, getAddPacketProgress());
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(String.format(ResManager.loadKDString("添加到传输包失败！原因：%s", "AddDataPacketTask_1", "sys-ricc-platform", new Object[0])
                    , e.getMessage()), e);
            getAddPacketProgress().fail(SerializationUtils.toJsonString(sdpOutputParams.getLogRecordBuilder()));
        }
        sdpOutputParams.setEndTime();
        // On failure the developer error text is logged and the log record builder is sent to the
        // progress as JSON.
        if (!sdpOutputParams.isSuccess()) {
            sdpOutputParams.getError().insert(0, errMessage);
            logger.error(sdpOutputParams.getDevErrorStr());
            getAddPacketProgress().fail(SerializationUtils.toJsonString(sdpOutputParams.getLogRecordBuilder()));
        } else {
            // The built sub data packet is read from the output params under "subDataPacket"; a
            // RiccBizException while saving flips the result to failure so the log below counts no
            // successes.
            DynamicObject subDataPacket = (DynamicObject) sdpOutputParams.getParam().get("subDataPacket");
            try {
                SubDataPacketDispatch.saveSubDataPacket(selectedPacket.getPrimaryKeyValue(), subDataPacket);
            } catch (RiccBizException e) {
                logger.error("添加到传输包后保存时失败", e);
                sdpOutputParams.setSuccess(false).append(e.getMessage());
                getAddPacketProgress().fail(e.getMessage());
            }
        }

        if (PackMode.ADD_DIRECTLY.getValue().equals(packMode)) {
            int total = addPacketProgress.getProgressTotalCount();
            int selectRows = listSelectedRows.size();
            // Uses the larger of the progress total and the selected row count, for example a
            // progress total of 12 with 10 rows logs 12, and 0 with 3 rows logs 3.
            total = total > selectRows ? total : selectRows;
            addLog(total, sdpOutputParams.getLogRecordBuilder());
        }

        // Reached on every path through the record branch, including after fail has been reported.
        getAddPacketProgress().complete();
    }

    /**
     * Accepts either a ListSelectedRow or a JSON object carrying "na", "pkv" and "nu", the shape
     * BatchPacketTask builds; any other value, null included, gives null. A missing "pkv" reads as
     * 0 through getLongValue.
     */
    private ListSelectedRow getSelectedPacket(Map<String, Object> map) {
        ListSelectedRow selectedPacket = null;
        Object packetObj = map.get("selectedPacket");
        if (packetObj instanceof ListSelectedRow) {
            selectedPacket = (ListSelectedRow) packetObj;
        } else if (packetObj instanceof JSONObject) {
            JSONObject obj = (JSONObject) packetObj;
            selectedPacket = new ListSelectedRow();
            selectedPacket.setName(obj.getString("na"));
            selectedPacket.setPrimaryKeyValue(obj.getLongValue("pkv"));
            selectedPacket.setNumber(obj.getString("nu"));
        } else {
            return null;
        }
        return selectedPacket;
    }

    private Map<String, Object> getCustParam(Map<String, Object> map) {
        Object custParamObject = map.get("custParam");
        Map<String, Object> custParam;
        if (custParamObject == null) {
            custParam = new HashMap<>();
        } else {
            // Unchecked cast; a custParam value that is not a map fails here with
            // ClassCastException.
            custParam = (Map<String, Object>) custParamObject;
        }
        return custParam;
    }

    /**
     * 写入操作日志，无错误信息时全部计为成功
     */
    private void addLog(int total, AbstractLogRecord logRecord) {
        int successCount = 0;
        // All or nothing: any message text gives zero successes, so a total of 5 with one error is
        // logged as 5 total and 0 successful.
        if (logRecord.getMessageStr() == null || logRecord.getMessageStr().length() <= 0) {
            successCount = total;
        }
        configLog.afterWriteLog(total, successCount, logRecord);
    }

    /**
     * 获取进度条
     */
    public AddPacketProgress getAddPacketProgress() {
        if (this.addPacketProgress == null) {
            // Bound to the task id of this running task, so every progress call in the task
            // reports on the same scheduler task.
            addPacketProgress = new AddPacketProgress(this.taskId);
        }
        return this.addPacketProgress;
    }

    /**
     * Reads the chosen application ids as JSON from the parent page's cache under "selectappids",
     * so the parent view must still be in the current session. Export errors are caught and
     * reported to progress, and the log total is the number of selected applications.
     */
    private void metadataPacket(String pageId, ListSelectedRow selectedPacket) {
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        String selectAppIds = (String) parentView.getPageCache().get("selectappids");
        List<String> selectAppList = (List<String>) SerializationUtils.fromJsonString(selectAppIds, List.class);
        MetaDataExportHandler metaDataExportHandler = new MetaDataExportHandler(parentView, getAddPacketProgress());

        LogRecorder message = new LogRecorder();
        try {
            metaDataExportHandler.exportMetadataByCloud(selectedPacket, selectAppList);
        } catch (Exception e) {
            String err = String.format(ResManager.loadKDString("导出应用出现错误，任务已失败，请关闭页面重试。失败原因：%s",
                    "AddDataPacketTask_2", "sys-ricc-platform", new Object[0]), e.getMessage());
            message.append(err, e);
            // 失败进度通知,参数:失败原因
            getAddPacketProgress().fail(SerializationUtils.toJsonString(message));
        }
        // The end time is stamped before addLog so the written entry carries when the export
        // finished.
        message.setEndTime(System.currentTimeMillis());
        addLog(selectAppList.size(), message);
        getAddPacketProgress().complete();
    }

}
