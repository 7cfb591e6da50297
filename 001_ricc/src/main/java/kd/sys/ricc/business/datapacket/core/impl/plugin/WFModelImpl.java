/*
 * Moves workflow process designs in and out of data packets as zip files. Export resolves the
 * ticked rows, or every row matching the custom filters when none are ticked, loads each deployed
 * model by id and writes it into a timestamped zip under the local path. Import reads a zip from
 * the attachment file service and validates each .process entry through checkAndDeployModel before
 * deploying it. Both directions first check permissions through DataPacketHelper and report
 * messages, success and counts through SdpOutputParams.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileUtils;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * Each instance owns one serializer whose settings checkAndDeployModel changes, so an instance
 * carries that state from one import to the next.
 */
public class WFModelImpl implements ISubDataPacket {

    private final static Log logger = LogFactory.getLog(WFModelImpl.class);
    /**
     * Built with the deploy-model binder so that .process text deserializes into a DeployModel.
     */
    private final DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
    /**
     * Field name in wf_model that holds the process design number; used in queries and to read the
     * number from a parsed model.
     */
    private final static String WFMODEL_NUMBER = "key";

    public WFModelImpl() {
    }

    @Override
    public SdpOutputParams exportPacket(SdpInputParams input) {

        SdpOutputParams result = new SdpOutputParams();
        // A null input fails before any permission check and reports only a user-facing message.
        if (input == null) {
            result.append(ResManager.loadKDString("流程设计 导出失败，参数错误，请联系管理员！", "WFModelImpl_0",
                    "sys-ricc-business", new Object[0]));
            return result;
        }
        // The result object is handed to the permission helper; on false this method only marks
        // failure and returns.
        boolean hashPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), "wf",
                "wf_model", getModelName(), result, "4730fc9f000004ae");

        if (!hashPermissions) {
            result.setSuccess(false);
            return result;
        }
        Map<String, Object> param = input.getParam();
        String entityName = (String) param.get("entityname");
        String entityNumber = (String) param.get("entitynumber");
        // 获取用户勾选ID
        ListSelectedRowCollection ids = input.getSelectRows();
        // 判断是否全量导出
        boolean isExportAll = false;
        // No ticked rows means exporting everything that matches the custparam filters, which are
        // null when absent; in that mode no selection list is recorded.
        if (ids.isEmpty()) {
            String filters = getFilters(param);
            ids = CommonQuery.getAllSelectDatas(entityNumber, filters);
            isExportAll = true;
        }
        int size = ids.size();
        // 流程设计数据包路径
        String zipFilename = entityName + System.currentTimeMillis() + ".zip";
        String path = input.getLocalPath() + File.separator + zipFilename;
        File entityFolderFile = kd.sys.ricc.common.util.FileUtils.createFile(FileUtils.checkFileUrl(path));
        // 选中列内容
        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        AddPacketProgress sdpAddPacketProgress = input.getAddPacketProgress();
        // 每个实体下的异常数据id集合
        List<Long> errorDataIds = new ArrayList<>();
        // Try-with-resources closes the zip before the error summary below runs, so the file is
        // finished even when some rows failed.
        try (
                ZipOutputStream zipOutputStream = new ZipOutputStream(
                        new BufferedOutputStream(new FileOutputStream(entityFolderFile)))) {
            // Counts from 1 and is incremented once per row before use, so after the third row it
            // is 4.
            int selected = 1;
            for (ListSelectedRow id : ids) {
                if (isExportAll) {
                    selected++;
                } else {
                    selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", selected++, id.getNumber(), id.getName()));
                }
                // 执行导出
                long deployFileId = (long) id.getPrimaryKeyValue();
                DeployFile deployFile = null;
                try {
                    // A lookup failure for one id is logged and kept as developer detail instead
                    // of stopping the loop.
                    deployFile = getRepositoryService().getDeployModel(deployFileId);
                } catch (Exception e) {
                    errorDataIds.add(deployFileId);
                    String errorMsg = String.format(
                            ResManager.loadKDString("%1$s%2$s导出时发生异常：%3$s", "WFModelImpl_1", "sys-ricc-business", new Object[0]),
                            entityName, deployFileId, CommonUtil.getExceptionDetailInfo(e));
                    result.getDevError().append(errorMsg);
                    logger.error(errorMsg);
                }
                // 若无异常才进行导出
                if (errorDataIds.isEmpty() && deployFile != null) {
                    DataPacketHelper.exportWfToZipFile(zipOutputStream, deployFile);
                }
                // 主动刷新任务进度，精确到实体
                ScheduleUtil.addPacketFeedbackProgress(sdpAddPacketProgress, size, selected - 1);
            }
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            String msg = String.format(CommonConstant.getExportFileErrorTip(), entityName);
            result.append(msg, e);
            logger.error(msg, e);
        }
        // 记录异常实体信息和异常数据id
        if (!errorDataIds.isEmpty()) {
            result.setSuccess(false);
            List<String> errModelNumbers = new ArrayList<>();
            DynamicObjectCollection errModels = QueryServiceHelper.query("wf_model", WFMODEL_NUMBER, new QFilter(
                    "id", "in", errorDataIds).toArray());
            errModels.forEach(errModel -> errModelNumbers.add(errModel.getString(WFMODEL_NUMBER)));
            result.append(String.format(
                    ResManager.loadKDString("%1$s可能存在脏数据导致导出失败, 请联系管理员查看monitor日志进行排查，异常数据id：%2$s, 对应流程设计编码：%3$s",
                            "WFModelImpl_2", "sys-ricc-business", new Object[0]), entityName, errorDataIds.toString(), errModelNumbers.toString()));
        }
        // 保存勾选内容
        if (!isExportAll) {
            result.setSelectedInfo(selectedInfo.toString());
        }
        // The zip path is published only when neither the zip writing nor any row lookup failed.
        if (result.isSuccess()){
            result.setExportFilePath(entityFolderFile.getAbsolutePath());
        }
        return result;
    }

    /**
     * 获取自定义参数中的过滤条件
     */
    @SuppressWarnings("unchecked")
    private String getFilters(Map<String, Object> custParam) {
        // Returns null when custparam is missing or not a map; a non-String filters value makes
        // the cast throw.
        Object custParamObject = custParam.get("custparam");
        String filters = null;
        if (custParamObject instanceof Map) {
            Map<String, Object> param = (Map<String, Object>) custParamObject;
            filters = (String) param.get("filters");
        }
        return filters;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams input) {

        // param must carry fileUrl, fileName and guideInfo; input and guide are dereferenced
        // without null checks before the permission check.
        Map<String, Object> param = input.getParam();
        String fileUrl = (String) param.get("fileUrl");
        String zipFileName = (String) param.get("fileName");
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String entityName = guide.getString("name");
        SdpOutputParams result = new SdpOutputParams();
        // Import checks two permission ids where export checks one.
        boolean hashPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), "wf",
                "wf_model", getModelName(), result, "47150e89000000ac", "4730fc9f000003ae");
        if (!hashPermissions) {
            result.setSuccess(false);
            return result;
        }
        // 获取文件服务
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // 获取当前文件对应的流程文件, key:流程编码 value: 文件名
        Map<String, String> procFileMap = new HashMap<>(8);
        int successCount = 0;
        int total = 0;
        try (
                InputStream inputStream = fileService.getInputStream(fileUrl);
                // 解压有中文内容的zip
                // 指定zip包的编码类型为：GBK，否则解压缩文件名中文部分的字符显示进行乱码处理
                ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream),
                        Charset.forName("GBK"));) {
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Every entry is counted, rejected ones included, so they end up in failedCount.
                total++;
                String fileName = zipEntry.getName();
                if (!fileName.endsWith(".process")) {
                    String msg = String.format(
                            ResManager.loadKDString("%1$s中含有不合法的文件：%2$s", "WFModelImpl_3", "sys-ricc-business", new Object[0]),
                            zipFileName, fileName);
                    result.append(msg);
                    continue;
                }
                // 获取文件内容
                String content = DataPacketHelper.getZipFileContent(zipInputStream);
                // 导入并部署
                String errMsg = checkAndDeployModel(zipFileName, procFileMap, fileName, content);
                if (!StringUtils.isEmpty(errMsg)) {
                    result.append(errMsg);
                    continue;
                }
                successCount++;
            }
        } catch (Exception e) {
            result.setSuccess(false);
            String msg = String.format(CommonConstant.getImportFileErrorTip(), entityName);
            result.append(msg, e);
            logger.error(msg, e);
            // Returning here leaves the count params unset.
            return result;
        }
        // Success is judged by whether any error text was collected, not by the counts.
        boolean success = result.getError().length() <= 0;
        result.setSuccess(success);
        Map<String, Object> params = new HashMap<>(2);
        params.put("successCount", successCount);
        // Example: 5 entries with one non-.process file and one duplicate give successCount 3 and
        // failedCount 2.
        params.put("failedCount", total - successCount);
        result.setParam(params);
        return result;
    }

    /**
     * 获取流程设计服务
     */
    private RepositoryService getRepositoryService() {
        // The repository service is looked up again on every call rather than cached.
        return ((WorkflowService) ServiceFactory
                .getService(WorkflowService.class)).getRepositoryService();
    }

    /**
     * 检查并部署流程
     */
    private String checkAndDeployModel(String zipFileName, Map<String, String> procFileMap, String fileName, String content) {
        // Returns a message naming the zip and entry; null means the model was deployed.
        if (StringUtils.isEmpty(content)) {
            String msgTpl = ResManager.loadKDString("%1$s: %2$s 文件内容为空！", "WFModelImpl_4", "sys-ricc-business", new Object[0]);
            return String.format(msgTpl, zipFileName, fileName);
        }
        // 解析设计文件
        serializer.setColloctionIgnorePKValue(true);
        DeployModel deployModel =
                (DeployModel) serializer.deserializeFromString(content, null);
        // A parse that yields no model is reported as an invalid process file.
        if (deployModel == null) {
            String msgTpl = ResManager.loadKDString("解析文件 %s 出错，请检查此文件是否是有效的process文件！", "WFModelImpl_5", "sys-ricc-business", new Object[0]);
            return String.format(msgTpl, fileName);
        }
        List<DynamicObject> models = deployModel.getModels();
        // 获取流程编码
        DynamicObject model = models.get(0);
        String wfModelNumber = model.getString(WFMODEL_NUMBER);
        // 获取单据编号
        String entrabill = model.getString("entrabill");
        // 判断当前导入的文件中是否存在重复的流程模型
        String procFile = procFileMap.get(wfModelNumber);
        // A number already seen in this zip is rejected, naming where it first appeared.
        if (procFile != null) {
            return String.format(ResManager.loadKDString("%1$s 与  %2$s中的%3$s文件中的流程重复！", "WFModelImpl_6", "sys-ricc-business", new Object[0]), procFile,
                    zipFileName, fileName);
        }
        // 加入缓存
        procFileMap.put(wfModelNumber,
                String.format(ResManager.loadKDString("%1$s中的%2$s文件", "WFModelImpl_7", "sys-ricc-business", new Object[0]), zipFileName, fileName));
        // 判断单据编号是否存在
        if (!QueryServiceHelper.exists("bos_formmeta",
                new QFilter[]{new QFilter("number", "=", entrabill)})) {
            return String.format(ResManager.loadKDString("单据 %s 不存在，不能导入！", "WFModelImpl_8", "sys-ricc-business", new Object[0]), entrabill);
        }
        // 判断流程编码是否存在以外单据的流程
        QFilter[] filters = new QFilter[]{new QFilter(WFMODEL_NUMBER, "=", wfModelNumber),
                new QFilter("entrabill", "!=", entrabill)};
        // A design with the same number bound to a different bill blocks the import.
        if (QueryServiceHelper.exists("wf_model", filters)) {
            return String.format(ResManager.loadKDString("已存在流程编码为 %s 的其他单据流程，单据不一致，不能导入。", "WFModelImpl_9", "sys-ricc-business", new Object[0]),
                    wfModelNumber);
        }
        // 检查流程类型是否一致
        ImportExportProcessUtil.checkProcessTypeConsistent(wfModelNumber, model.getString("type"),
                false);
        // 部署流程
        QFilter[] qFilters = new QFilter[]{new QFilter(WFMODEL_NUMBER, "=", wfModelNumber)};
        // True when a design with this number already exists, so deployment overwrites it; the
        // summary config is always overwritten too.
        boolean isCover = QueryServiceHelper.exists("wf_model", qFilters);
        boolean isCoverSummaryCfg = true;
        this.getRepositoryService().deployModel(deployModel, isCover, isCoverSummaryCfg);
        // 添加日志
        WfUtils.addLog("wf_model", ResManager.loadKDString("导入流程", "WFModelImpl_10", "sys-ricc-business", new Object[0]),
                String.format(ResManager.loadKDString("流程ID: %1$s 编码: %2$s", "WFModelImpl_11", "sys-ricc-business", new Object[0]), String.valueOf((Object) models.get(0).getPkValue()),
                        wfModelNumber));
        // Null tells importPacket the entry succeeded and should be counted.
        return null;
    }

    /**
     * Localized module name passed to both permission checks.
     */
    private String getModelName() {
        return ResManager.loadKDString("流程设计", "WFModelImpl_12", "sys-ricc-business", new Object[0]);
    }

}
