/*
 * Scheduled serial task that packs every entry of a pack scheme into one existing packet. It loads
 * the packet, turns it into the "pkv", "na", "nu" JSON shape that AddDataPacketTask reads, and
 * pre-writes a batch log. It then runs one BatchPackTaskHandler, either on this thread or on two
 * pool threads sharing it. Afterwards it completes the log with total and success count and hands
 * the packet number, totals, failures and log id to the progress as custom data before completing.
 */
package kd.sys.ricc.business.datapacket.schedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.exception.RiccBizException;

public class BatchPacketTask extends AbstractSerailTask {
    private static final Log logger = LogFactory.getLog(BatchPacketTask.class);
    private AddPacketProgress addPacketProgress;


    /**
     * The same instance pre-writes the batch log and later completes it; getLogId returns that
     * log's id.
     */
    ConfigLog configLog = new ConfigLogImpl();

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        JSONArray packSchemeEntry = (JSONArray) map.get("packschemeentry");
        // Sets the progress total to the entry count with none done; the handler then advances it
        // through the same progress object.
        this.getAddPacketProgress().feedbackProgress(packSchemeEntry.size(), 0);
        Object packetId = map.get("packetId");
        DynamicObject batchPacket = BusinessDataServiceHelper.loadSingle(packetId, "ricc_datapacket");

        JSONObject packet = new JSONObject();
        packet.put("pkv", batchPacket.get("id"));
        packet.put("na", batchPacket.getString("name"));
        packet.put("nu", batchPacket.getString("number"));

        BatchPackTaskHandler taskHandler = new BatchPackTaskHandler(packSchemeEntry, getAddPacketProgress(), packet);

        Map<String, Object> data = new HashMap<>(4);
        Object packSchemeId = map.get("packSchemeId");
        // 批量打包任务:预记录操作日志
        configLog.preWriteBatchPackLog("2", taskId, (Long) packetId, packSchemeId);
        data.put("packetNumber", packet.getString("nu"));
        data.put("total", taskHandler.getTotal());
        // Fewer than 5 entries run on this thread, for example 4 entries one after another; 5 or
        // more are split between two workers taking from one queue.
        if (packSchemeEntry.size() < 5) {
            taskHandler.call();
        } else {
            ThreadPool threadPool = ThreadPools.newFixedThreadPool("OneKeyPackThreadPool", 2);
            try {
                // The same handler is submitted twice, so both workers share its queue, counters
                // and error log.
                Future f1 = threadPool.submit(taskHandler);
                Future f2 = threadPool.submit(taskHandler);
                waitToEnd(f1, f2);
            } catch (RiccBizException e) {
                // If waitToEnd gives up after repeated interrupts, the reason is added to the
                // batch error log and the pool is still closed in finally.
                taskHandler.getErrMsg().append(e.getMessage(), e);
            } finally {
                threadPool.close();
            }
        }
        taskHandler.getErrMsg().setEndTime(System.currentTimeMillis());
        // Failure details are only sent when some item failed, for example 6 items with 4
        // successes adds successCount and failmsg.
        if (taskHandler.getSuccessCount().get() < taskHandler.getTotal()) {
            data.put("successCount", taskHandler.getSuccessCount());
            data.put("failmsg", taskHandler.getErrMsg().toString());
        }
        Object logId = savePackingLog(taskHandler);
        data.put("logId", logId);
        this.getAddPacketProgress().feedbackCustData(data);
        // 结束任务
        this.getAddPacketProgress().complete();

    }

    private Object savePackingLog(BatchPackTaskHandler taskHandler) {
        configLog.afterWriteLog(taskHandler.getTotal(), taskHandler.getSuccessCount().get(), taskHandler.getErrMsg());
        return configLog.getLogId();
    }


    private void waitToEnd(Future f1, Future f2) {
        int sleepSecond = 500;
        byte interruptedCount = 0;
        // Polls until both futures finish, recomputing the sleep through getDynamicSleepSecond
        // with 5000 as the limit argument. The post-increment check lets four interrupts pass and
        // throws on the fifth.
        while (!f1.isDone() || !f2.isDone()) {
            try {
                Thread.sleep(sleepSecond);
                logger.info("批量打包任务等待中");
            } catch (InterruptedException e) {
                if (interruptedCount++ > 3) {
                    logger.error("BatchPacketTask.waitToEnd error: " + CommonUtil.getExceptionDetailInfo(e));
                    throw new RiccBizException(ResManager.loadKDString("批量打包任务等待被多次强制中断,请稍后重试", "BatchPacketTask_0", "sys-ricc-platform", new Object[0]), e);
                }
            }
            sleepSecond = ScheduleUtil.getDynamicSleepSecond(sleepSecond, 5000);
        }
    }

    /**
     * 获取一个进度处理器
     */
    public AddPacketProgress getAddPacketProgress() {
        if (this.addPacketProgress == null) {
            addPacketProgress = new AddPacketProgress(this.taskId);
        }
        return this.addPacketProgress;
    }


}
