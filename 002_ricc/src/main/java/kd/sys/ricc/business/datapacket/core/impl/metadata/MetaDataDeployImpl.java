/*
 * Imports a metadata packet into a business cloud by dispatching a realtime scheduler job and
 * waiting for it to end. importPacket first stops early, with an appended message, in a production
 * environment, without page permission, or when the cloud number is missing or unknown. It then
 * wraps a temporary URL of the packet file in a JSON array, builds the job through
 * buildJobFormInfo, dispatches it, and blocks while progress is relayed to the caller's
 * AddPacketProgress. Finally it reads the finished task and reports a failure reason, the job's
 * error, or a per-file summary that parseDeployResult counts into a DeployResult.
 */
package kd.sys.ricc.business.datapacket.core.impl.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.business.schedule.TaskIf;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 功能描述：实施配置中心子数据包处理类--元数据部署<br>
 */
public class MetaDataDeployImpl implements ISubDataPacket {
    /* 日志句柄 */
    private static final Log logger = LogFactory.getLog(MetaDataDeployImpl.class);
	/**
	 * Entity whose "number" field is matched against the packet's cloud number to find the target
	 * cloud.
	 */
	private static final String BOS_DEVPORTAL_BIZCLOUD ="bos_devportal_bizcloud";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        return null;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // 环境校验，当环境为生产环境时不允许导入元数据
        if (EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "MetaDataDeployImpl_0",
                "sys-ricc-platform");
            sdpOutputParams.append(errorMsg);
            return sdpOutputParams;
        }
        //bos_devportal_bizapplist,权限校验
        boolean isHasPermisson = AppUtils.checkPagePermission("bos_devportal_bizapplist", "4730fc9f000003ae");
        if (!isHasPermisson) {
            sdpOutputParams.append(ResManager.loadKDString("没有导入权限，请先添加导入权限后再试。",
                "MetaDataDeployImpl_1", "sys-ricc-platform", new Object[0]));
            return sdpOutputParams;
        }

        String fileUrl = (String)sdpInputParams.getParam().get("fileUrl");
        Map<String, Object> custParam = (Map<String, Object>)sdpInputParams.getParam().get("custparam");
        String cloudNumber = (String)custParam.get("cloudNumber");
        if (StringUtils.isEmpty(cloudNumber)) {
            sdpOutputParams.append(ResManager.loadKDString("元数据传输包异常，无法获取元数据包需要部署到的业务云。",
                "MetaDataDeployImpl_2", "sys-ricc-platform", new Object[0]));
            return sdpOutputParams;
        }

		QFilter qFilter = new QFilter("number", "=", cloudNumber);
		// The record's id, not the cloud number, is what the job later receives as "bizcloudid".
		DynamicObject selectCloudObject = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVPORTAL_BIZCLOUD, qFilter.toArray());
		if (selectCloudObject == null) {
			sdpOutputParams.append(String.format(ResManager.loadKDString(
					"元数据传输包异常，通过云编码：%1$s 无法获取目标系统业务云信息，请确认是否存在该编码的业务云，如不存在请先在目标环境创建编码为：%2$s 的业务云，然后再次执行同步。", "MetaDataDeployImpl_3",
					"sys-ricc-platform", new Object[0]), cloudNumber, cloudNumber));
			return sdpOutputParams;
		}
        String selectCloudId = selectCloudObject.getString("id");

        //定义进度反馈
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();

        // Converts the stored file URL into a temporary URL that the job can download; 18000 is
        // passed on as given.
        String tempFileUrl = FileUtils.getTempUrlFormFileUrl(fileUrl, 18000);
        String urlName = (String)sdpInputParams.getParam().get("fileName");

        JSONArray jsonArr = new JSONArray();
        JSONObject jsonObj = new JSONObject();

        // The job reads "urlarr" as a JSON array of single-entry objects mapping file name to URL,
        // e.g. [{"pkg.zip":"<temp url>"}].
        jsonObj.put(urlName, tempFileUrl);
        jsonArr.add(jsonObj);

        String urlArr = jsonArr.toJSONString();

        Map<String, Object> params = new HashMap<>(8);
        params.put("urlarr", urlArr);
		params.put("bizcloudid", selectCloudId);

        JobFormInfo jobFormInfo = buildJobFormInfo(params);
        // The returned task id is used both to wait on the job and to read its final status.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());

        // wait2End blocks this thread until the task ends while the callback forwards updates.
        // Progress of 10 or more is lowered by 10, so 35 becomes 25 and 100 becomes 90; values
        // below 10, e.g. 7, pass unchanged.
        new TaskHandler(taskId, new TaskIf() {
            @Override
            public void ifUpdate(TaskInfo taskInfo) {
                // 实时反馈导入进度
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress,
                    (taskInfo.getProgress() >= 10 ? taskInfo.getProgress() - 10 : taskInfo.getProgress()),
                    taskInfo.getDesc(), ScheduleUtil.getTaskCustData(taskInfo));
            }
        }).wait2End();

        // 查调度结果
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // The status is compared ignoring case; a failed task returns its failure reason only.
        if ("FAILED".equalsIgnoreCase(taskInfo.getStatus())) {
            // 失败
            sdpOutputParams.append(taskInfo.getFailureReason());
            return sdpOutputParams;
        } else if (!StringUtils.isBlank(taskInfo.getData())) {
            Map<String, Object> data = (Map<String, Object>)SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
            // 导入成功返回结果集
            boolean isSuccess = Boolean.parseBoolean((String)data.get("success"));
            if (isSuccess) {
                sdpOutputParams.setSuccess(true);
                List<Map<String, Object>> deployResultList =
                    (List<Map<String, Object>>)SerializationUtils.fromJsonString(data.get("detail").toString(), List.class);
                DeployResult deployResult = new DeployResult();
                parseDeployResult(deployResultList, deployResult);
                // Any error anywhere in the result tree turns success back to false. With 5 files
                // and 2 errors the message reports 5 total, 3 succeeded, 2 failed, followed by the
                // collected messages.
                if (deployResult.error > 0) {
                    sdpOutputParams.setSuccess(false);
                    int successCount = deployResult.total - deployResult.error;
                    String msgTpl =
                        ResManager.loadKDString("总共%1$d个文件，成功%2$d个，失败%3$d个，详细失败日志：%4$s", "MetaDataDeployImpl_4",
                            "sys-ricc-platform", new Object[0]);
                    String errorMsg = String.format(msgTpl, deployResult.total, successCount, deployResult.error, deployResult.msg.toString());
                    sdpOutputParams.append(errorMsg);
                } else {
                    String msgTpl = ResManager.loadKDString("成功%d个文件", "MetaDataDeployImpl_5", "sys-ricc-platform", new Object[0]);
                    String errorMsg = String.format(msgTpl, deployResult.total);
                    sdpOutputParams.append(errorMsg);
                }
            } else {
                // The job ran but reported no success, so its "error" value becomes the message.
                sdpOutputParams.append(data.get("error"));
                sdpOutputParams.setSuccess(false);
            }
        }

        return sdpOutputParams;
    }

    /**
     * Walks the result tree depth-first, counting every node, nested sub-results included, toward
     * total. Nodes marked "error" or "fail" also count as errors and add their error messages;
     * "warn" nodes add their warnings to msg but do not count as errors. A parent with two
     * children, one failing, gives total 3 and error 1.
     */
    private void parseDeployResult(List<Map<String, Object>> resultInfos, DeployResult deployResult) {
        for (Map<String, Object> resultInfo : resultInfos) {
            deployResult.total++;
            String status = (String)resultInfo.get("result");
            if ("error".equals(status) || "fail".equals(status)) {
                deployResult.error++;
                List<String> errorMsgs = (List<String>)resultInfo.get("errorMsgList");
                if (!errorMsgs.isEmpty()) {
                    // A whole list is appended through its string form, so each node's messages
                    // appear as one bracketed list.
                    deployResult.msg.append(errorMsgs);
                }
            } else if ("warn".equals(status)) {
                List<String> warnMsgs = (List<String>)resultInfo.get("warnMsgList");
                if (!warnMsgs.isEmpty()) {
                    deployResult.msg.append(warnMsgs);
                }
            }
            List<Map<String, Object>> subDeployResultInfos = (List<Map<String, Object>>)resultInfo.get("subDeployResultInfoList");
            if (!subDeployResultInfos.isEmpty()) {
                parseDeployResult(subDeployResultInfos, deployResult);
            }
        }
    }

    /**
     * The job runs in realtime as the current user in the current language, under app "ricc",
     * executing the devportal AppImportTask class with the given params. Both page ids are empty
     * and the timeout is 1800.
     */
    private JobFormInfo buildJobFormInfo(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(ResManager.loadKDString("实施配置中心导入元数据", "MetaDataDeployImpl_8", "sys-ricc-platform",
            new Object[0]));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("ricc");
        jobInfo.setTaskClassname("kd.bos.devportal.app.plugin.AppImportTask");
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId("");
        jobFormInfo.setRootPageId("");
        jobFormInfo.setTimeout(1800);
        return jobFormInfo;
    }

    /**
     * Mutable totals shared by every recursive parseDeployResult call; error never exceeds total,
     * because each error increment follows a total increment for the same node.
     */
    static class DeployResult {
        int total;
        int error;
        /**
         * Concatenated error and warning lists, used only in the failure summary.
         */
        StringBuilder msg = new StringBuilder();

        private DeployResult() {}
    }
}
