/*
 * Moves entity data into and out of data packets as Excel files, using the platform's standard
 * import and export. Export sends a scheduled export task and waits for it while passing on
 * progress. It then loads the resulting export log, downloads the file the log names into the
 * packet's local folder, and, for a partial export, lists the selected rows. Import chooses
 * key-field settings by packet type and checks that the form has an import operation and that the
 * user holds its permission. It then parses a .zip or .xlsx file into file entries and runs a
 * batch import, reporting success and failure counts. Most checks end by returning a failure
 * message in SdpOutputParams instead of throwing.
 */
package kd.sys.ricc.business.datapacket.core.impl.impt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.impt.ExcelExportHelper;
import kd.sys.ricc.business.impt.ExcelImportHelper;
import kd.sys.ricc.business.impt.ExcelImportResult;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.business.schedule.TaskIf;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;

public class ExcelDataPacketImpl implements ISubDataPacket {

    private static final Log logger = LogFactory.getLog(ExcelDataPacketImpl.class);
    /**
     * File extensions used both to complete the names of downloaded export files and to choose the
     * import parser. SIGN is the dot that shows whether a name already has an extension.
     */
    private static final String XLSX = ".xlsx";
    private static final String ZIP = ".zip";
    private static final String SIGN = ".";
    /**
     * Keys read from the guide object and copied into the import parameters for configuration
     * packets.
     */
    private static final String DATA_IMPORT_TYPE = "dataimporttype";
    private static final String KEY_FIELDS = "keyfields";
    private static final String IS_OVERRIDE_ENTRY = "isoverrideentry";
    /**
     * Per-tenant row threshold from the split.file.rowsize property, default 1000000. It is read
     * when the instance is created, so a RequestContext must exist then. An export whose total is
     * at or above it is named as a zip when the download name has no extension.
     */
    public int maxFileRowSize = SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(),
            "split.file.rowsize", 1000000);

    /**
     * Reads the entity name, entity number, guide, page id and template id from the input map. It
     * runs the export as a scheduled job and downloads the produced file to getLocalPath(). On
     * success it sets the export file path and, for a partial export, the selected-row text.
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams inParams) {
        SdpOutputParams result = new SdpOutputParams();
        ListSelectedRowCollection listSelectedRows = inParams.getSelectRows();
        AddPacketProgress addPacketProgress = inParams.getAddPacketProgress();
        // 导出标准引入引出的相关参数
        // 实体名
        String entityname = (String) inParams.getParam().get("entityname");
        // 实体标识
        String entitynumber = (String) inParams.getParam().get("entitynumber");
        // 指南
        String guideNumber = (String) inParams.getParam().get("guidenumber");
        // 页面
        String pageId = (String) inParams.getParam().get("pageId");
        // 引入引出模板id
        String importTemplateId = (String) inParams.getParam().get("importtemplateid");

        // A value of 0 means no template was given. A non-empty id must parse as a long, or a
        // NumberFormatException propagates, and it must exist in bos_importtemplate; otherwise the
        // export stops with a failure message.
        long longImportTemplateId = 0L;
        if (!StringUtils.isEmpty(importTemplateId)) {
            // 引入引出模板id
            longImportTemplateId = Long.parseLong(importTemplateId);
            boolean importTemplateExists = QueryServiceHelper.exists("bos_importtemplate", longImportTemplateId);
            if (!importTemplateExists) {
                // 引入引出模板不存在，提示用户
                return result.setSuccess(false).append(ResManager.loadKDString(
                        "\u5f15\u5165\u5f15\u51fa\u6a21\u677f\u5df2\u88ab\u5220\u9664\u6216\u5c1a\u672a\u914d\u7f6e\uff0c\u8bf7\u8fdb\u5165\u57fa\u7840\u914d\u7f6e\u4e2d\u5fc3\u91cd\u65b0\u914d\u7f6e\u6a21\u677f", "ExcelDataPacketImpl_0", "sys-ricc-platform"));
            }
        }

        Map<String, Object> exportParams = ExcelExportHelper.prepareExportParams(entityname, entitynumber, pageId,
                longImportTemplateId);

        // The parent page view is fetched without plugins from the current session and passed into
        // the job form.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        DynamicObject exportLogObj = null;

        // An empty selection means export all rows. In that case the filters come from the
        // custparam map, which must be present or a NullPointerException follows. With rows
        // selected, isExportAll is false and the selection is listed in the result later.
        boolean isExportAll = listSelectedRows.isEmpty();
        if (isExportAll) {
            Map<String, Object> custParam = (Map<String, Object>) inParams.getParam().get("custparam");
            exportParams.put("filters", custParam.get("filters"));
            exportParams.put("isExportAll", Boolean.TRUE);
        } else {
            exportParams.put("isExportAll", Boolean.FALSE);
        }

        // 后台调用标准引入引出
        exportLogObj = excuteTaskByJob("kd.bos.ext.imsc.ricc.task.RiccExportDataTask", addPacketProgress, exportParams, pageId, parentView);
        // Runs only after the job has ended, because excuteTaskByJob blocks until then.
        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger,
                ResManager.loadKDString("\u6570\u636e\u5f15\u51fa\u5df2\u5b8c\u6210\uff0cExcel\u6570\u636e\u5904\u7406\u4e2d...", "ExcelDataPacketImpl_1", "sys-ricc-platform"));
        // 获取excel文件下载地址
        if (null != exportLogObj) {
            // The export log supplies the file URL, the exported row count and the log text.
            String downloadurl = exportLogObj.getString("downloadurl");
            int total = exportLogObj.getInt("total");
            String logs = exportLogObj.getString("logs");

            logger.info(String.format("\u6807\u51c6\u5f15\u5165\u5f15\u51fa\u83b7\u5f97\u5230\u7684\u4e0b\u8f7d\u94fe\u63a5\uff1a%s, \u603b\u6570\uff1a%s, \u65e5\u5fd7\uff1a%s", downloadurl, total, logs));

            // An empty URL is a failure either way. A total of 0 gives the nothing-to-export
            // message; any other total appends the task's log text to an error message.
            if (StringUtils.isEmpty(downloadurl)) {
                if (total == 0) {
                    return result.setSuccess(false)
                            .append(ResManager.loadKDString("\u6682\u65e0\u6570\u636e\u53ef\u4ee5\u5f15\u51fa\u3002", "ExcelDataPacketImpl_2", "sys-ricc-platform"));
                }
                return result.setSuccess(false)
                        .append(ResManager.loadKDString("\u6570\u636e\u5f15\u51fa\u53d1\u751f\u5f02\u5e38: ", "ExcelDataPacketImpl_3", "sys-ricc-platform"))
                        .append(logs).append("sys-ricc-platform");
            } else {
                // The URL goes through CommonUtil.checkUrl before it is used both to derive the
                // local file name and to download.
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                downloadurl = CommonUtil.checkUrl(downloadurl);
                // For a URL ending in "/abc", a total of 1200000 with the default threshold gives
                // abc.zip, and a total of 500 gives abc.xlsx. A name such as abc.xlsx is kept
                // unchanged.
                String fileName = getFileNameFormUrl(downloadurl, total);
                // 从文件服务器下载文件到本地
                String outpath = inParams.getLocalPath() + File.separator + fileName;
                // Try-with-resources closes the local stream. Any download failure returns a
                // failure that carries the exception.
                try (OutputStream out = new FileOutputStream(outpath)) {
                    fileService.download(downloadurl, out, "ricc-agent");
                } catch (Exception e) {
                    logger.error("excel\u4e0b\u8f7d\u5230\u672c\u5730\u51fa\u9519\u3002", e);
                    return result.setSuccess(false).append(
                            ResManager.loadKDString("excel\u4e0b\u8f7d\u5230\u672c\u5730\u51fa\u9519\u3002", "ExcelDataPacketImpl_4", "sys-ricc-platform"), e);
                }
                // The path is recorded only after the download has finished without an exception.
                result.setExportFilePath(outpath);
            }
        } else {
            // A null log means no bos_exportlog record was found for the log id that the task
            // returned.
            return result.setSuccess(false).append(
                    ResManager.loadKDString("\u6570\u636e\u5f15\u51fa\u53d1\u751f\u5f02\u5e38\uff0c\u672a\u83b7\u53d6\u5230\u5f15\u51fa\u7684\u7ed3\u679c", "ExcelDataPacketImpl_5", "sys-ricc-platform"));
        }

        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, ResManager
                .loadKDString("Excel\u6570\u636e\u5904\u7406\u5b8c\u6210\uff0c\u5199\u5165\u52fe\u9009\u6570\u636e\u4e2d...", "ExcelDataPacketImpl_6", "sys-ricc-platform"));

        // Selected-row text is built only for partial exports, because a full export has no
        // selection to list.
        if (!isExportAll) {
            StringBuilder stringBuilder = getSeletedInfo(listSelectedRows, entityname);

            result.setSelectedInfo(stringBuilder.toString());
        }

        return result.setSuccess(true);
    }

    /**
     * 检查下载链接中的文件名是否带扩展名，如果没有则按总数补上扩展名
     *
     * @param downloadurl 下载链接
     * @param total 总数
     */
    private String getFileNameFormUrl(String downloadurl, int total) {
        // The last path segment of the URL is taken as the name. Any dot anywhere in it counts as
        // an extension, so a name like a.b gets no suffix.
        String fileName = FileUtils.getFileNameFromPath(downloadurl);
        if (!fileName.contains(SIGN)) {
            if (total >= maxFileRowSize) {
                fileName = fileName + ZIP;
            } else {
                fileName = fileName + XLSX;
            }
        }
        return fileName;
    }

    /**
     * 构建勾选数据的编码-名称（或id）列表
     */
    private StringBuilder getSeletedInfo(ListSelectedRowCollection listSelectedRows, String entityname) {
        // Each row is numbered from 1 and shows its number and name, tab-separated. When both are
        // empty, the primary key value is shown instead and emptyName is set.
        StringBuilder stringBuilder = new StringBuilder();
        boolean emptyName = false;
        for (int i = 0; i < listSelectedRows.size(); i++) {
            if (StringUtils.isEmpty(listSelectedRows.get(i).getNumber())
                    && StringUtils.isEmpty(listSelectedRows.get(i).getName())) {
                // For example, a row with an empty number and name and primary key 42 at index 1
                // gives "2\t\t42\t\t".
                stringBuilder.append(String.format("%s\t\t%s\t\t%n", i + 1, listSelectedRows.get(i).getPrimaryKeyValue()));
                emptyName = true;
            } else {
                stringBuilder.append(String.format("%s\t\t%s\t\t%s%n", i + 1, listSelectedRows.get(i).getNumber(),
                        listSelectedRows.get(i).getName()));
            }
        }
        // The header is inserted after the loop because its form depends on whether any row fell
        // back to the primary key. If even one did, the id header is used for the whole list. The
        // entity name is put into the header through %1$s.
        stringBuilder.insert(0,
                emptyName ? String.format(
                        ResManager.loadKDString("\u5e8f\u53f7\t\t%1$sid%n", "ExcelDataPacketImpl_7", "sys-ricc-platform"), entityname)
                        : String.format(
                                ResManager.loadKDString("\u5e8f\u53f7\t\t%1$s\u7f16\u7801\t\t%2$s\u540d\u79f0%n", "ExcelDataPacketImpl_8", "sys-ricc-platform"),
                                entityname, entityname));
        return stringBuilder;
    }

    /**
     * Builds a job form for the given task class with the export-click class and the page view,
     * dispatches it, and blocks in wait2End until the task ends. It then reads the log id from the
     * task's custom data and loads the matching bos_exportlog record, which may be null.
     */
    private DynamicObject excuteTaskByJob(String taskName, AddPacketProgress addPacketProgress,
                                          Map<String, Object> params, String pageId, IFormView parentView) {
        logger.info("\u8c03\u5ea6\u65b9\u5f0f\u8c03\u7528\u5e73\u53f0\u5f15\u5165\u5f15\u51fa\u5f00\u59cb\uff1a");

        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(
                ResManager.loadKDString("\u6dfb\u52a0\u5230\u4f20\u8f93\u5305-\u5f15\u51fa\u64cd\u4f5c", "ExcelDataPacketImpl_9", "sys-ricc-platform"),
                taskName, "kd.bos.form.plugin.expt.ExportTaskClick", parentView, params);
        // Links the job to the page that started the export.
        jobFormInfo.setParentPageId(pageId);
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        logger.info("\u8c03\u5ea6\u65b9\u5f0f\u8c03\u7528\u5e73\u53f0\u5f15\u5165\u5f15\u51fa\uff0c\u8c03\u5ea6id\uff1a" + taskId);
        new TaskHandler(taskId, new TaskIf() {
            @Override
            public void ifUpdate(TaskInfo taskInfo) {
                // Progress of 10 or more is reported one point lower, so 100 shows as 99 and 50 as
                // 49, while 5 stays 5. A finished task therefore never shows 100 here.
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress,
                        taskInfo.getProgress() >= 10 ? taskInfo.getProgress() - 1 : taskInfo.getProgress(),
                        taskInfo.getDesc(), ScheduleUtil.getTaskCustData(taskInfo));
            }
        }).wait2End();
        // Read only after wait2End, when the task has ended and written its custom data.
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskId);
        Object logId = data.get("logid");
        logger.info("\u8c03\u5ea6\u65b9\u5f0f\u8c03\u7528\u5e73\u53f0\u5f15\u5165\u5f15\u51fa\uff0c\u8c03\u5ea6\u65e5\u5fd7id\uff1a" + logId);

        return BusinessDataServiceHelper.loadSingleFromCache("bos_exportlog", new QFilter[]{new QFilter("id", "=", logId)});
    }

    /**
     * Reads the file URL, file name, form id, page type, packet type and guide from the param map;
     * guideInfo must not be null. Returns success from the batch import, plus success and failure
     * counts in the result params.
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams result = new SdpOutputParams();
        Map<String, Object> paramMap = sdpInputParams.getParam();
        //文件路径
        String fileUrl = (String) paramMap.get("fileUrl");
        //文件名
        String fileName = (String) paramMap.get("fileName");
        String appId = (String) paramMap.get("appId");
        //单据id
        String formId = (String) paramMap.get("billFormId");
        //页面类型
        String pageType = (String) paramMap.get("pageType");
        //传输包类型
        String packetType = (String) paramMap.get("packetType");
        //指南
        DynamicObject guideInfo = (DynamicObject) paramMap.get("guideInfo");
        //指南唯一标识
        String pageEnterParam = guideInfo.getString("pageenterparam");
        //指南名称
        String entityName = guideInfo.getString("name");

        // Configuration packets take the import type, key fields and override-entry flag from the
        // guide, with the flag stored as "true" or "false". Data packets match rows by id only,
        // through the ",id," key list.
        Map<String, String> excelParams = new HashMap<>(3);
        // 如果是配置形态，则走配置项标准引入引出的逻辑
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            String dataImportType = guideInfo.getString(DATA_IMPORT_TYPE);
            String keyFields = guideInfo.getString(KEY_FIELDS);
            boolean isOverrideEntry = guideInfo.getBoolean(IS_OVERRIDE_ENTRY);
            excelParams.put(DATA_IMPORT_TYPE, dataImportType);
            excelParams.put(KEY_FIELDS, keyFields);
            excelParams.put(IS_OVERRIDE_ENTRY, String.valueOf(isOverrideEntry));
        } else {
            // 数据形态，按id匹配
            excelParams.put(KEY_FIELDS, ",id,");
        }

        // A null or empty operation map means the form has no import operation. The failure
        // message then names the guide.
        Map<String, Object> importOpInfo = ExcelImportHelper.getImportOpInfo(formId);
        if (importOpInfo == null || importOpInfo.isEmpty()) {
            // 如果没有引入操作，提示配置项未配置引入操作
            result.setSuccess(false);
            String errorTips = ResManager.loadKDString(
                    "\u5f15\u5165\u5931\u8d25\uff0c\u914d\u7f6e\u9879\u201c%1$s\u201d\u6ca1\u6709\u5f15\u5165\u64cd\u4f5c\uff0c\u8bf7\u8054\u7cfb\u5f00\u53d1\u4eba\u5458\u8c03\u6574\u3002\u4e5f\u53ef\u5c06\u914d\u7f6e\u9879\u4f20\u8f93\u65b9\u5f0f\u4fee\u6539\u4e3aJSON\u5f15\u5165\u5f15\u51fa\u540e\u518d\u91cd\u65b0\u6dfb\u52a0\u4f20\u8f93\u5305\u4f20\u8f93\u540c\u6b65", "ExcelDataPacketImpl_12",
                    "sys-ricc-platform");
            result.append(String.format(errorTips, entityName));
            return result;
        }
        // Permission is checked only when the import operation declares one.
        String permission = (String) importOpInfo.get("permission");
        if (StringUtils.isNotEmpty(permission) && !PermissionUtil.checkPagePermission(formId, permission)) {
            return result.setSuccess(false).append(
                    ResManager.loadKDString("\u5f15\u5165\u5931\u8d25\uff0c\u53ef\u80fd\u662f\u7528\u6237\u6ca1\u6709\u5bf9\u5e94\u9875\u9762\u7684\u5f15\u5165\u6743\u9650\uff0c\u8bf7\u5c1d\u8bd5\u66f4\u6362\u767b\u5f55\u7528\u6237\u6216\u5206\u914d\u3010\u5f15\u5165\u6570\u636e\u3011\u7684\u6743\u9650\u4e4b\u540e\u518d\u8bd5\u8bd5",
                            "ExcelDataPacketImpl_10", "sys-ricc-platform"));
        }

        // 存储解析出的文件信息
        List<Map<String, String>> fileInfos = new ArrayList<>();
        // 这里会解析文件
        if (fileName.endsWith(ZIP)) {
            // 获取文件
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The zip is read from the attachment file service at fileUrl and parsed per form. On
            // an error the exception is logged and a message appended, and the method still goes
            // on to the batch import with whatever fileInfos holds.
            try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
                // 使用BufferedInputStream读取流中数据
                fileInfos = ExcelImportHelper.parseXlsxZipFile(new BufferedInputStream(inputStream), formId);
            } catch (Exception e) {
                logger.error(e);
                result.append(String.format(CommonConstant.getImportFileErrorTip(), fileName), e);
            }
        } else if (fileName.endsWith(XLSX)) {
            // An .xlsx file is parsed directly from its URL together with its name.
            fileInfos = ExcelImportHelper.parseXlsxFile(fileUrl, formId, fileName);
        } else {
            String msgTpl = ResManager.loadKDString("\u6587\u4ef6\u201c%s\u201d\u65e0\u6cd5\u8bc6\u522b\u4e3aexcel\u6587\u4ef6\uff0c\u8bf7\u91cd\u65b0\u6253\u5305\u8fdb\u884c\u4f20\u8f93\u540c\u6b65\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u8fdb\u884c\u5904\u7406",
                    "ExcelDataPacketImpl_11", "sys-ricc-platform");
            // The extension test is case-sensitive, so a name ending in .XLSX also lands here.
            // fileInfos stays empty and the batch import below still runs.
            result.setSuccess(false).append(String.format(msgTpl, fileUrl));
        }

        // Runs after every branch above, using the parsed file entries and the key-field settings
        // chosen earlier.
        ExcelImportResult excelImportResult = ExcelImportHelper.batchExecuteExcelImport(fileInfos, formId,
                pageEnterParam, pageType, excelParams);
        if (excelImportResult.isSuccess()) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);

            // With a single file, only the text after a fixed separator in the report is kept.
            // This assumes the report contains that separator; with several files the whole report
            // is appended.
            if (fileInfos.size() == 1) {
                String report = excelImportResult.getReport();
                String[] splits = report.split("\u3011\uff1a");

                result.append(splits[1]);

            } else {
                result.append(excelImportResult.getReport());
            }

        }
        // Counts are set whatever the outcome. For example, 10 total and 3 failed gives
        // successCount 7 and failedCount 3.
        Map<String, Object> param = new HashMap<>(2);
        int totalCount = excelImportResult.getTotal();
        int failedCount = excelImportResult.getFailed();
        param.put("successCount", totalCount - failedCount);
        param.put("failedCount", failedCount);
        result.setParam(param);
        return result;
    }
}
