/*
 * Runs as a background task that loads the data packets selected in a list and syncs each one's
 * sub-packets through DataPkgTransferAndSynService, writing one log per packet. Progress goes
 * through a TransferPacketProgress: first a title with the selected count, then the processed and
 * successful counts after every packet, and finally complete.
 */
package kd.sys.ricc.business.sync;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.api.service.DataPkgTransferAndSynService;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.transfer.TransferPacketProgress;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;

/**
 * 传输包同步任务：把列表选中的传输包内未作废的子传输包依次引入本数据中心，每个传输包记一条同步日志（操作类型0）
 */
public class SyncDataPacketTask extends AbstractSerailTask {

    private TransferPacketProgress syncProgress;

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> paraMap) {
        // The selection arrives as a serialized string under selectRows and is restored to obtain
        // the primary keys.
        ListSelectedRowCollection selectRows = ListSelectedRowCollection.deSerialize((String) paraMap.get("selectRows"));
        DynamicObject[] packets = BusinessDataServiceHelper.load(selectRows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType(CommonConstant.DATAPACKET_FORMID));
        String msgTpl = ResManager.loadKDString("共勾选 %1$s 个传输包。%n", "SyncDataPacketTask_0", "sys-ricc-platform");
        getProcess().feedbackTitle(String.format(msgTpl, packets.length));
        int success = 0;
        for (int i = 0; i < packets.length; i++) {
            ConfigLogImpl configLog = new ConfigLogImpl();
            configLog.preWriteLog("0", taskId, packets[i].getLong("id"), 0L, "", null);
            LogRecorder logRecorder = new LogRecorder();
            DynamicObjectCollection entryLogs = configLog.getLog().getDynamicObjectCollection("synlogentry");
            // A packet counts as a success only when the sync call returns true; its entry logs
            // are collected in the log's synlogentry collection.
            if (DataPkgTransferAndSynService.syncSubPackets(packets[i], logRecorder, entryLogs)) {
                success++;
            }
            logRecorder.setEndTime(System.currentTimeMillis());
            configLog.afterWriteEntryLog(entryLogs.size(), 0, logRecorder);
            // The packet count serves as both the shown total and the ratio total, so progress
            // stays below 100 until complete sets it; for example, the second of three packets
            // gives 66.
            getProcess().feedbackProgress(packets.length, packets.length, i + 1, success);
        }
        getProcess().complete();
    }

    @Override
    public TransferPacketProgress getProcess() {
        // Because this overrides the base getProcess, every progress call in the task uses this
        // one TransferPacketProgress, created lazily with the current taskId.
        if (syncProgress == null) {
            syncProgress = new TransferPacketProgress(taskId, ResManager.loadKDString("同步任务", "SyncDataPacketTask_1", "sys-ricc-platform"));
        }
        return syncProgress;
    }
}
