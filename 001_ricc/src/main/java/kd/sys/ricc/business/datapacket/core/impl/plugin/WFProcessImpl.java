/*
 * Exports workflow process definitions into a zip of scheme files, and imports such a zip back
 * through the workflow repository service. Export checks permission, then takes the selected rows,
 * or every row matching the filters when none are selected. It writes each definition's deploy
 * file into a timestamped zip and reports progress per row. Import turns each zip entry into an
 * ImportSchemeParameter with a diff against the latest local version, checks mobile bill summary
 * settings, then passes all parameters to the repository in one call.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationError;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;

/**
 * <p>
 *     流程定义
 * </p>
 * <p>Title: WFProcess</p>
 */
public class WFProcessImpl implements ISubDataPacket {

    private static final Log logger = LogFactory.getLog(WFProcessImpl.class);
    /**
     * Shared by importSchemeFile and checkMobileBillSummaryCfg; the ignore-primary-key flag set
     * during import stays on for the later deserialization too.
     */
    private final DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
    /**
     * Field of wf_processdefinition that holds the process number; used to look up numbers for
     * failed export ids.
     */
    private static final String PROCESS_NUMBER = "key";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        if (sdpInputParams == null) {
            sdpOutputParams.append(ResManager.loadKDString("流程管理 导出失败，参数错误，请联系管理员！", "WFProcessImpl_0", "sys-ricc-business", new Object[0]));
            return sdpOutputParams;
        }

        // Export passes a single permission item id, while import passes two; when the check
        // fails, only success is set to false here.
        boolean hashPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(),
                "wf", "wf_processdefinition", getProcessName(),
                sdpOutputParams, "4730fc9f000004ae");
        if (!hashPermissions) {
             sdpOutputParams.setSuccess(false);
             return sdpOutputParams;
        }
        Map<String, Object> param = sdpInputParams.getParam();
        String entityName = (String) param.get("entityname");
        String entityNumber = (String) param.get("entitynumber");
        ListSelectedRowCollection rows = sdpInputParams.getSelectRows();
        boolean isExportAll = false;
        // No selection means export everything that matches the optional filters from custparam;
        // such runs do not list rows in selectedInfo.
        if (rows.isEmpty()) {
            isExportAll = true;
            String filters = getFilters(param);
            rows = CommonQuery.getAllSelectDatas(
                    entityNumber,
                    filters);
        }
        int size = rows.size();
        // The current millis in the name keeps repeated exports of the same entity from colliding
        // in the local directory.
        String zipFilename = entityName + System.currentTimeMillis() + ".zip";
        String fullPath = WfUtils.checkPath(sdpInputParams.getLocalPath() + File.separator + zipFilename);
        File zipFile = FileUtils.createFile(fullPath);
        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));

        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        // 记录异常的单据ID
        List<Long> errorDataIds = new ArrayList<>();
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            // The counter starts at 1 and is bumped once per row in both branches, so i - 1 is the
            // number of rows handled so far, e.g. after the third row i is 4 and progress reports
            // 3 of size.
            int i = 1;
            for (ListSelectedRow row : rows) {
                if (isExportAll) {
                    i++;
                } else {
                    selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i++, row.getNumber(), row.getName()));
                }
                // Assumes the primary key is a Long; the id is both the repository lookup key and
                // what gets recorded on failure.
                long id = (Long) row.getPrimaryKeyValue();
                DeployFile deployFile = null;
                try {
                    // A failure for one definition is logged and recorded instead of aborting the
                    // loop, so the zip keeps the definitions exported before it.
                    deployFile = getRepositoryService().getExportScheme(id);
                } catch (Exception ex) {
                    // 记录异常数据
                    errorDataIds.add(id);
                    String errorMsg = String.format(ResManager.loadKDString("%1$s%2$s导出时发生异常：%3$s", "WFProcessImpl_1", "sys-ricc-business", new Object[0]), entityName, id, CommonUtil.getExceptionDetailInfo(ex));
                    sdpOutputParams.getDevError().append(errorMsg);
                    logger.error(errorMsg);
                }
                // A row is written only when no failure has been recorded so far and a deploy file
                // came back; otherwise only progress is reported.
                if (!errorDataIds.isEmpty() || deployFile == null) {
                    ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, size, i - 1);
                    continue;
                }
                DataPacketHelper.exportWfToZipFile(out, deployFile);
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, size, i - 1);
            }
            sdpOutputParams.setSuccess(true);
        } catch (Exception e) {
            sdpOutputParams.setSuccess(false);
            String msg = String.format(CommonConstant.getExportFileErrorTip(), entityName);
            sdpOutputParams.append(msg, e);
            logger.error(msg, e);
            return sdpOutputParams;
        }

        // Any recorded row failure turns the earlier success into failure, so the export file path
        // below is not set even though the zip was written.
        if (!errorDataIds.isEmpty()) {
            sdpOutputParams.setSuccess(false);
            List<String> errProcessNumbers = new ArrayList<>();
            // Maps the failed ids back to process numbers so the message can show both lists side
            // by side.
            DynamicObjectCollection errModels = QueryServiceHelper.query("wf_processdefinition",
                    PROCESS_NUMBER, new QFilter("id", "in", errorDataIds).toArray());
            errModels.forEach(errModel -> errProcessNumbers.add(errModel.getString(PROCESS_NUMBER)));
            sdpOutputParams.append(String.format(ResManager.loadKDString("%1$s可能存在脏数据导致导出失败, 请联系管理员查看monitor日志进行排查，异常数据id：%2$s, 对应流程管理编码：%3$s", "WFProcessImpl_2", "sys-ricc-business", new Object[0]),
                    entityName, errorDataIds.toString(), errProcessNumbers.toString()));
        }
        if (!isExportAll) {
            sdpOutputParams.setSelectedInfo(selectedInfo.toString());
        }
        if (sdpOutputParams.isSuccess()) {
            sdpOutputParams.setExportFilePath(zipFile.getAbsolutePath());
        }
        return sdpOutputParams;
    }

    /**
     * Returns null when custparam is absent or is not a Map, which leaves the export-all query
     * unfiltered at this level.
     */
    private String getFilters(Map<String, Object> custParam) {
        Object custParamObject = custParam.get("custparam");
        String filters = null;
        if (custParamObject instanceof Map) {
            Map<String, Object> param = (Map<String, Object>) custParamObject;
            filters = (String) param.get("filters");
        }
        return filters;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        Map<String, Object> param = sdpInputParams.getParam();
        String fileUrl = (String) param.get("fileUrl");
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        // The guide info must be present, since it is dereferenced before anything else.
        guide.getString("name");

        boolean hashPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(),
                "wf", "wf_processdefinition", getProcessName(),
                sdpOutputParams, "47150e89000000ac", "4730fc9f000003ae");
        if (!hashPermissions) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        List<ImportSchemeParameter> schemeParameters = new ArrayList<>();
        int successCount = 0;
        int total = 0;
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        // The entry names are read as GBK; the file comes from the attachment file service at
        // fileUrl.
        try (InputStream inputStream = fileService.getInputStream(fileUrl);
             ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream), Charset.forName("GBK"))) {
            ZipEntry zipEntry = null;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                total++;
                String name = zipEntry.getName();
                try {
                    // Any invalid entry throws out of the loop to the catch below, so one bad file
                    // aborts the whole import before anything is written; closeEntry still runs
                    // for it.
                    ImportSchemeParameter parameter = importSchemeFile(zipIn, name);
                    schemeParameters.add(parameter);
                } finally {
                    zipIn.closeEntry();
                }
            }
            if (schemeParameters.isEmpty()) {
                sdpOutputParams.append(ResManager.loadKDString("压缩中不包含有效的方案文件，请重新上传！", "WFProcessImpl_3", "sys-ricc-business", new Object[0]));
            }
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(ResManager.loadKDString("处理文件时发生错误：%s", "WFProcessImpl_4", "sys-ricc-business", new Object[0]),
                    CommonUtil.getExceptionDetailInfo(e)));
            return sdpOutputParams;
        }

        try {
            if (schemeParameters.isEmpty()) {
                sdpOutputParams.append(ResManager.loadKDString("没有需要新建或覆盖的流程！", "WFProcessImpl_5", "sys-ricc-business", new Object[0]));
            }

            // key格式为:number,importType
            Map<String, String> procNumberContent = new HashMap<>(schemeParameters.size());
            for(ImportSchemeParameter schemeParameter : schemeParameters) {
                // 流程编码,importType
                String procNumberImportType = String.format("%1$s,%2$s",
                        schemeParameter.getNumber(), schemeParameter.getImportType().toString());
                procNumberContent.put(procNumberImportType, schemeParameter.getSchemeContent());
            }
            // If any summary clashes with a local one bound to another bill type, nothing is
            // imported and successCount stays 0, so failedCount equals total.
            if (checkMobileBillSummaryCfg(schemeParameters, procNumberContent, sdpOutputParams)) {
                List<ValidationError> errors = getRepositoryService().importSchemes(schemeParameters, "wf");
                errors.forEach(error -> sdpOutputParams.append(error.toString()));
                // Each validation error counts as one failure, e.g. 5 entries with 2 errors give 3
                // succeeded and 2 failed.
                successCount = total - errors.size();
            }
        } catch (Exception e) {
            sdpOutputParams.setSuccess(false);
            String msg = String.format(ResManager.loadKDString("导入流程管理文件时发生错误：%s", "WFProcessImpl_6", "sys-ricc-business", new Object[0]), e.getMessage());
            sdpOutputParams.append(msg, e);
            logger.error(msg, e);
        }

        // The final outcome is decided only by whether any error text was collected, overriding
        // success values set earlier in this method.
        boolean success = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(success);
        Map<String, Object> resultParams = new HashMap<>(2);
        resultParams.put("successCount", successCount);
        resultParams.put("failedCount", total - successCount);
        sdpOutputParams.setParam(resultParams);
        return sdpOutputParams;
    }

    private RepositoryService getRepositoryService() {
        // Looked up from the service factory on every call rather than cached.
        return ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getRepositoryService();
    }

    /**
     * Rejects anything that is not a non-empty, parseable .scheme file, or whose number is bound
     * to another bill elsewhere, by throwing KDBizException. It reads only the first process
     * definition in the scheme and always sets the import type to CREATE.
     */
    private ImportSchemeParameter importSchemeFile(ZipInputStream zipIn, String filename) throws IOException {
        if (!filename.endsWith(".scheme")) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件中含有不合法的文件：%s", "WFProcessImpl_7", "sys-ricc-business", new Object[0]), filename));
        }
        // Reads the current zip entry from the stream, so the caller must be positioned on that
        // entry.
        String content = DataPacketHelper.getZipFileContent(zipIn);
        ImportSchemeParameter parameter = new ImportSchemeParameter();
        parameter.setFilename(filename);
        if (WfUtils.isEmpty(content)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s 文件内容为空！", "WFProcessImpl_8", "sys-ricc-business", new Object[0]), filename));
        }

        serializer.setColloctionIgnorePKValue(true);
        ExportScheme exportScheme = (ExportScheme) serializer.deserializeFromString(content, null);
        if (exportScheme == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("解析文件 %s 出错，请检查此文件是否是有效的scheme文件！", "WFProcessImpl_9", "sys-ricc-business", new Object[0]), filename));
        }
        parameter.setSchemeContent(content);

        List<DynamicObject> processDefinitions = exportScheme.getProcessDefinitions();
        DynamicObject processDefinition = processDefinitions.get(0);
        // 同编码的流程已绑定其他单据时不允许导入
        String entrabill = processDefinition.getString("entrabill");
        String number = processDefinition.getString("key");
        // Matches local definitions with the same number but a different entrabill; any such match
        // blocks the import.
        QFilter[] filters = {new QFilter("key", "=", number),
                new QFilter("entrabill", "!=", entrabill)};
        if (QueryServiceHelper.exists("wf_processdefinition", filters)) {
            throw new KDBizException(String.format(ResManager.loadKDString("已存在流程编码为 %s 的其他单据流程，单据不一致，不能导入。", "WFProcessImpl_10", "sys-ricc-business", new Object[0]), number));
        }
        // 检测导入模板类型是否一致
        ImportExportProcessUtil.checkProcessTypeConsistent(number, processDefinition.getString("type"), true);
        parameter.setName(processDefinition.getString("name"));
        parameter.setNumber(processDefinition.getString("key"));
        parameter.setImportType(ImportType.getImportType("CREATE"));
        RepositoryService service = getRepositoryService();
        // 根据 key 选择最新版本的模板
        ProcessDefinitionEntity latestProcDef = service.getLatestProcessDefinitionByKey((String) processDefinition.get("key"));
        // 设置差异节点信息
        if (latestProcDef != null) {
            ResourceEntity resource = service.getResourceById(latestProcDef.getResourceId());
            // 文件差异就是新版本和本地最新版本的比较
            ProcessDiffResult result = DynamicSchemeUtil.diffProcessNodes(resource.getData(), getDefaultSchemeResource(exportScheme));
            parameter.setDiffResult(result);
        }
        return parameter;
    }

    /**
     * 获取导入方案中默认的方案
     * @return 返回默认的方案资源内容
     */
    private String getDefaultSchemeResource(ExportScheme exportScheme) {
        // Uses the first scheme marked isdefault and the resource whose id equals its
        // jsonresourceid, preferring data and falling back to content when data is empty. It
        // returns null when no scheme is default or the default's resource is not found, because
        // of the break after the inner loop.
        List<DynamicObject> schemes = exportScheme.getSchemes();
        List<DynamicObject> resources = exportScheme.getResources();

        for (DynamicObject scheme : schemes) {
            if (!scheme.getBoolean("isdefault")) {
                continue;
            }
            // 取到默认方案
            Long resourceId = scheme.getLong("jsonresourceid");
            for(DynamicObject resource : resources) {
                if (resourceId.equals(resource.get("id"))) {
                    String data = resource.getString("data");
                    return WfUtils.isNotEmpty(data) ? data : resource.getString("content");
                }
            }
            break;
        }
        return null;
    }

    /**
     * 导入时检查移动单据摘要配置的合法性
     * 本地已存在的同编码移动单据摘要的单据实体必须一致
     *
     * @param schemeParameters 导入参数
     * @param procNumberContent 流程编码对应的内容
     * @param sdpOutputParams 输出参数
     * @return 检查通过返回true
     */
    private boolean checkMobileBillSummaryCfg(List<ImportSchemeParameter> schemeParameters, Map<String, String> procNumberContent, SdpOutputParams sdpOutputParams) {
        // Nothing to check means the import may proceed.
        if (procNumberContent == null || procNumberContent.isEmpty()) {
            return true;
        }

        StringBuilder sameEntityMbSummaryNumbers = new StringBuilder();
        StringBuilder notSameEntityMbSummaryNumbers = new StringBuilder();
        for(Map.Entry<String, String> entry : procNumberContent.entrySet()) {
            // Recovers the number and import type from the key built in importPacket.
            String procNumber = entry.getKey().split(",")[0];
            String importType = entry.getKey().split(",")[1];
            String schemeContent = entry.getValue();

            // Each scheme is deserialized again here because only its content string was kept in
            // the map.
            ExportScheme exportScheme = (ExportScheme) serializer.deserializeFromString(schemeContent, null);
            List<DynamicObject> mobileBillSummarys = exportScheme.getMobileBillSummaryCfg();

            if (mobileBillSummarys == null || mobileBillSummarys.isEmpty()) {
                continue;
            }

            // 本地存在的对应单据实体相同和不同的移动单据摘要配置编码
            StringBuilder sameMbSummaryNumbers = new StringBuilder();
            StringBuilder notSameMbSummaryNumbers = new StringBuilder();
            getTargetMobileBillSummarys(mobileBillSummarys, importType, sameMbSummaryNumbers, notSameMbSummaryNumbers);

            // Each number is followed by a full-width comma, so a non-empty builder is at least
            // two chars and the last char is dropped, e.g. "A，B，" becomes "A，B".
            if (sameMbSummaryNumbers.length() > 1) {
                String mbSummaryNumbers = sameMbSummaryNumbers.substring(0, sameMbSummaryNumbers.length() - 1);
                sameEntityMbSummaryNumbers.append(String.format(ResManager.loadKDString("流程【%1$s】中的移动单据摘要设置【%2$s】",
                        "WFProcessImpl_11", "sys-ricc-business", new Object[0]), procNumber, mbSummaryNumbers));
                sameEntityMbSummaryNumbers.append('，');

                // 配置中已存在且单据实体相同的移动单据摘要，将对应流程的覆盖配置设为true
                for(ImportSchemeParameter schemeParameter : schemeParameters) {
                    if (procNumber.equals(schemeParameter.getNumber())) {
                        schemeParameter.setCoverSummaryCfg(Boolean.TRUE);
                    }
                }
            }

            if (notSameMbSummaryNumbers.length() > 1) {
                String summaryNumbers = notSameMbSummaryNumbers.substring(0, notSameMbSummaryNumbers.length() - 1);
                notSameEntityMbSummaryNumbers.append(String.format(ResManager.loadKDString("流程【%1$s】中的移动单据摘要设置【%2$s】",
                        "WFProcessImpl_11", "sys-ricc-business", new Object[0]), procNumber, summaryNumbers));
                notSameEntityMbSummaryNumbers.append('，');
            }
        }

        // Only clashes with a different bill type block the import; same-type matches only set the
        // overwrite flag.
        if (notSameEntityMbSummaryNumbers.length() > 1) {
            String errorNotification = String.format(ResManager.loadKDString("%s已经存在，但对应的单据实体不相同，不允许导入，请修改编码后再尝试导入。",
                    "WFProcessImpl_12", "sys-ricc-business", new Object[0]),
                    notSameEntityMbSummaryNumbers.substring(0, notSameEntityMbSummaryNumbers.length() - 1));
            sdpOutputParams.append(errorNotification);
            return false;
        }

        return true;
    }

    /**
     * 获取移动单据摘要的目标单据实体与本地是否相同及本地存在的移动单据摘要编码。
     * 本地存在的移动单据摘要所属单据实体与目标单据实体相同，且导入策略不为“不导入”的，
     * 默认导入时会覆盖原配置，添加到提示信息中。
     * 本地存在的移动单据摘要所属单据实体与目标单据实体不相同的，导入时会报错，添加到提示信息中。
     *
     * @param mobileBillSummarys 移动单据摘要配置的动态实体对象
     * @param importType 导入策略
     * @param sameMbSummaryNumbers 存在且相同单据实体的移动单据摘要设置编码
     * @param notSameMbSummaryNumbers 存在但不相同单据实体的移动单据摘要编码
     */
    private void getTargetMobileBillSummarys(List<DynamicObject> mobileBillSummarys,
                                             String importType,
                                             StringBuilder sameMbSummaryNumbers,
                                             StringBuilder notSameMbSummaryNumbers) {
        // Runs two exists queries per summary; a number can land in both builders when local
        // configs exist under both the same and a different bill type. Summaries whose import type
        // is DONOTHING are never reported.
        for (DynamicObject mobileBillSummary : mobileBillSummarys) {
            String summaryNumber = mobileBillSummary.getString("number");
            String billType = mobileBillSummary.getString("billtype_id");

            QFilter filter1 = new QFilter("number", "=", summaryNumber);
            QFilter filter2 = new QFilter("billtype", "=", billType);
            boolean existsSameEntityMbSummary = QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[]{filter1, filter2});
            if (existsSameEntityMbSummary && !ImportType.DONOTHING.toString().equals(importType)) {
                sameMbSummaryNumbers.append(summaryNumber).append('，');
            }

            QFilter filter3 = new QFilter("billtype", "!=", billType);
            boolean existsNotSameEntityMbSummary = QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[]{filter1, filter3});
            if (existsNotSameEntityMbSummary && !ImportType.DONOTHING.toString().equals(importType)) {
                notSameMbSummaryNumbers.append(summaryNumber).append('，');
            }
        }
    }

    /**
     * Localized module name passed to the permission checks.
     */
    private String getProcessName() {
        return ResManager.loadKDString("流程管理", "WFProcessImpl_13", "sys-ricc-business", new Object[0]);
    }
}
