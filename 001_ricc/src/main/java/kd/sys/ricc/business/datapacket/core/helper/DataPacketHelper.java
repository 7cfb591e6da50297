/*
 * Builds and reads data packets for rule files and for permission roles, business roles and
 * operation rules. The export methods take the selected list rows, or every row matching the
 * caller's filters when none are selected. They write files under the caller's local path, report
 * progress through ScheduleUtil, zip the result and return an SdpOutputParams holding the zip
 * path, a selection summary and any error text. Rule files go through BOTPFileUtil one primary key
 * at a time and are packed by zipFiles and zipFile. Role-type data becomes SQL text from
 * PermissionServiceHelper, one JSON file per batch. The import methods first pass checkPermissions
 * (and, for roles, an admin check) and then upload the rule file or replay each zip entry's SQL.
 */
package kd.sys.ricc.business.datapacket.core.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.plugin.botp.BOTPFileUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.commons.io.FilenameUtils;

/**
 * 数据包服务通用Helper
 *
 */
public class DataPacketHelper {
    /**
     * Shared by every method, and also handed to ScheduleUtil so progress descriptions are logged.
     */
    private static final Log logger = LogFactory.getLog(DataPacketHelper.class);

    /**
     * These three values are compared with the type argument in roleExport,
     * getCommonRoleOrOpRuleSqlStr and roleImport, and are also used directly as entity numbers
     * when querying rows and checking permissions.
     */
    public static final String TYPE_PERM_ROLE = "perm_role"; // 角色类型
    public static final String TYPE_PERM_BIZROLE = "perm_bizrole"; // 业务角色类型
    public static final String TYPE_PERM_OPRATIONRULE = "perm_operationruleassign"; // 操作规则类型
    /**
     * Key under which BOTPFileUtil reports a failed export in the result JSON; it is checked after
     * each export call instead of relying on exceptions.
     */
    private static final String ERROR = "error";

    /**
     * Localized message appended as the only error when an export method receives null input.
     */
    public static String getEmptyParam() {
        return ResManager.loadKDString("导出失败，传入参数为空", "DataPacketHelper_0", "sys-ricc-business", new Object[0]);
    }

    private DataPacketHelper() {
        // Throwing here stops instantiation even through reflection, since every member is static.
        throw new IllegalStateException("Utility class");
    }

    /**
     * @description 按选中的规则id批量导出规则文件
     *
     * @see DataPacketHelper#commonXmlExportPacket(SdpInputParams, String)
     */
    @Deprecated
    public static SdpOutputParams exportPacket(SdpInputParams sdpInputParams, String type) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // 初始设置导出路径为空字符串
        sdpOutputParams.setExportFilePath("");

        // Null input returns at once, carrying only the empty-parameter message and no export
        // path.
        if (sdpInputParams == null) {
            sdpOutputParams.append(getEmptyParam());
            return sdpOutputParams;
        }

        Map<String, Object> custParam = sdpInputParams.getParam();
        String entityName = (String) custParam.get("entityname");

        // The returned map is read through two keys: "ids", a String array of primary keys passed
        // to exportRule, and "selectedInfo", the summary text shown to the user.
        Map<String, Object> resMap = CommonUtil.getStrArrByRowCollection(sdpInputParams.getSelectRows(), entityName);
        String[] ruleIds = (String[]) resMap.get("ids");
        sdpOutputParams.setSelectedInfo((String) resMap.get("selectedInfo"));

        BOTPFileUtil fileUtil = new BOTPFileUtil(type);
        JSONObject exportResult = new JSONObject();
        String exportFilePath = null;
        try {
            // All selected rules are exported in one call that returns the file path; business
            // failures land in exportResult under the "error" key rather than being thrown.
            exportFilePath = fileUtil.exportRule(sdpInputParams.getLocalPath(), ruleIds, exportResult);
            if (exportResult.get(ERROR) != null) {
                sdpOutputParams.append(exportResult.get(ERROR).toString());
                sdpOutputParams.append("\n");
            }
        } catch (Exception e) {
            logger.error("DataPacketHelper.exportPacket 执行发生异常。", e);
            sdpOutputParams.append(String.format(CommonConstant.getExportFileErrorTip(), entityName), e);
        }

        // If exportRule threw, exportFilePath is still null here and replaces the empty string set
        // at the start.
        sdpOutputParams.setExportFilePath(exportFilePath);

        // Success depends only on the error buffer being empty, so an "error" reported in
        // exportResult marks the export as failed even though no exception occurred.
        boolean success = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(success);

        return sdpOutputParams;
    }

    /**
     * @description 通用的规则文件导出方法，逐条导出后压缩为zip包
     */
    public static SdpOutputParams commonXmlExportPacket(SdpInputParams sdpInputParams, String type) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        if (sdpInputParams == null) {
            sdpOutputParams.append(getEmptyParam());
            return sdpOutputParams;
        }
        Map<String, Object> custParam = sdpInputParams.getParam();
        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        // 是否全部数据导出
        boolean isExportAll = false;
        // An empty selection means export all: rows are re-queried from the "entitynumber"
        // parameter and the nested filters, and no per-row summary lines are written in that mode.
        if (selectRows.isEmpty()) {
            String entityNumber = (String) custParam.get("entitynumber");
            String filters = getFilters(custParam);
            selectRows = CommonQuery.getAllSelectDatas(entityNumber, filters);
            isExportAll = true;
        }
        // Taken after the possible re-query, so it is the progress denominator for both the
        // selected and the export-all cases.
        int totalSize = selectRows.size();
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();

        String entityName = (String) custParam.get("entityname");
        BOTPFileUtil fileUtil = new BOTPFileUtil(type);
        // One result object is shared by all iterations; because the loop returns on the first
        // "error" key, an error never carries over into a later row's check.
        JSONObject exportResult = new JSONObject();
        List<String> exportFiles = new ArrayList<>();
        String exportFilePath = null;

        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        try {
            for (int i = 0; i < totalSize; i++) {
                // Each summary line holds a 1-based index, the row number and the row name
                // separated by two tabs; the third row numbered R003 and named Foo gives
                // "3\t\tR003\t\tFoo".
                if (!isExportAll){
                    selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i + 1,
                        selectRows.get(i).getNumber(), selectRows.get(i).getName()));
                }
                // 按主键导出单条规则文件
               fileUtil.exportRuleFile(sdpInputParams.getLocalPath(),
                    String.valueOf(selectRows.get(i).getPrimaryKeyValue()), exportFiles, exportResult);

                // The first failing row ends the whole export with success false, no zip is built
                // and the export path stays unset.
                if (exportResult.get(ERROR) != null) {
                    sdpOutputParams.append(exportResult.get(ERROR).toString());
                    sdpOutputParams.append("\n");
                    sdpOutputParams.setSuccess(false);
                    return sdpOutputParams;
                }
                // Progress is reported after each row as i + 1 of totalSize; after the fifth of
                // twenty rows it reports 5 of 20.
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, totalSize, i + 1);
            }
            if (!isExportAll){
                sdpOutputParams.setSelectedInfo(selectedInfo.toString());
            }

            // The zip name is the type followed by the current time in milliseconds, for example
            // "<type>_<millis>.zip".
            String fileName = type + "_" + System.currentTimeMillis() + ".zip";
            ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger,
                ResManager.loadKDString("数据处理已完成，正在生成文件...", "DataPacketHelper_1", "sys-ricc-business", new Object[0]));
            // The zip is written inside localPath itself, and zipFiles then walks that same
            // directory for entries.
            exportFilePath = zipFiles(fileName, sdpInputParams.getLocalPath());
            // 压缩完成后，将localPath下面的所有文件全部删除
            AppUtils.deleteFiles(sdpInputParams.getLocalPath());
        } catch (Exception e) {
            // Catches both BOTPFileUtil failures and the RiccBizException thrown by zipping,
            // turning them into an error text that names the entity.
            logger.error("DataPacketHelper.commonXmlExportPacket 执行发生异常。", e);
            sdpOutputParams.append(String.format(CommonConstant.getExportFileErrorTip(), entityName), e);
        }

        sdpOutputParams.setExportFilePath(exportFilePath);

        boolean success = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(success);

        return sdpOutputParams;
    }

    /**
     * 通用的规则文件导入方法
     */
    public static SdpOutputParams importPacket(SdpInputParams sdpInputParams, String type) {
        // Expects param to carry a "guideInfo" DynamicObject and a "fileUrl" string; the guide
        // supplies the app id, form number and display name used below.
        Map<String, Object> param = sdpInputParams.getParam();
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String appId = guide.getString("page.bizappid");
        String formId = guide.getString("page.number");
        String entityName = guide.getString("name");

        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // All three permission items must be granted on the form; if any is missing,
        // checkPermissions has already appended the names of the missing items and the import
        // stops here.
        boolean hasPermissions = checkPermissions(UserServiceHelper.getCurrentUserId(), appId, formId, entityName, sdpOutputParams, "47150e89000000ac", "47156aff000000ac", "4715a0df000000ac");
        if (!hasPermissions){
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        String fileUrl = (String) param.get("fileUrl");

        BOTPFileUtil fileUtil = new BOTPFileUtil(type);
        JSONObject importResult = new JSONObject();
        // Pre-seeding the "ERROR" key gives the toString call below a non-null value even when
        // uploadRule leaves the key unset.
        importResult.put("ERROR", "");

        try {
            // The stored file URL is turned into a temporary URL through FileUtils before
            // BOTPFileUtil reads it.
            String fileUrlTemp = FileUtils.getTempUrlFormFileUrl(fileUrl, 18000);
            // A false result is a business failure whose text is in importResult; exceptions are
            // handled separately in the catch block.
            boolean res = fileUtil.uploadRule(fileUrlTemp, importResult);

            if (!res) {
                sdpOutputParams.append(importResult.get("ERROR").toString());
                sdpOutputParams.append("\n");
            }

        } catch (Exception e) {
            // The message combines the entity name with the exception's own message, and the
            // exception is attached for the log.
            String errorMsg = String.format(ResManager.loadKDString("导入“%1$s”文件失败，%2$s", "DataPacketHelper_2", "sys-ricc-business", new Object[0]), entityName, e.getMessage());
            sdpOutputParams.append(errorMsg, e);
            logger.error(errorMsg, e);
        }

        boolean success = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(success);
        return sdpOutputParams;
    }

    /**
     * 角色、业务角色、操作规则导出
     */
    public static SdpOutputParams roleExport(SdpInputParams sdpInputParams, String type) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        if (sdpInputParams == null) {
            sdpOutputParams.append(getEmptyParam());
            return sdpOutputParams;
        }
        Map<String, Object> custParam = sdpInputParams.getParam();
        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        // 实施配置中心预置的业务角色id
        Set<Long> riccBizPermSet = new HashSet<>(2);
        riccBizPermSet.add(1407809474541912064L);
        riccBizPermSet.add(1407814994422136832L);

        // Three guards reject selections made up only of preset data: a single role numbered
        // RICC_COMMON_ROLE_S, or one or two business roles whose keys are all in riccBizPermSet.
        // Larger selections that include preset rows get through and are filtered later, batch by
        // batch.
        if (TYPE_PERM_ROLE.equals(type) && selectRows.size() == 1 && "RICC_COMMON_ROLE_S".equals(selectRows.get(0).getNumber())) {
            // setSuccess returns the same output object, so the localized message is appended in
            // the same expression.
            return sdpOutputParams.setSuccess(false)
                    .append(ResManager.loadKDString("实施配置中心预置的通用角色无需进行传输，请重新选择数据。",
                        "DataPacketHelper_3", "sys-ricc-business", new Object[0]));
        } else if(TYPE_PERM_BIZROLE.equals(type) && selectRows.size() == 1 && riccBizPermSet.contains(selectRows.get(0).getPrimaryKeyValue())){
            // 只选了预置的业务角色
            return sdpOutputParams.setSuccess(false)
                    .append(ResManager.loadKDString("实施配置中心预置的业务角色无需进行传输，请重新选择数据。",
                        "DataPacketHelper_4", "sys-ricc-business", new Object[0]));
        }else if(TYPE_PERM_BIZROLE.equals(type) && selectRows.size() == 2 && riccBizPermSet.contains(selectRows.get(0).getPrimaryKeyValue()) && riccBizPermSet.contains(selectRows.get(1).getPrimaryKeyValue())){
            // 只选了预置的业务角色
            return sdpOutputParams.setSuccess(false)
                    .append(ResManager.loadKDString("实施配置中心预置的业务角色无需进行传输，请重新选择数据。",
                        "DataPacketHelper_4", "sys-ricc-business", new Object[0]));
        }

        // 是否全部数据导出
        boolean isExportAll = false;
        // In export-all mode the type argument itself is the entity number for the query, and the
        // filters come from the nested custparam map.
        if (selectRows.isEmpty()) {
            String filters = getFilters(custParam);
            selectRows = CommonQuery.getAllSelectDatas(type, filters);
            // 全部导出的行只带主键，预置的通用角色按编码查出后去掉
            List<Object> presetIds = QueryServiceHelper.queryPrimaryKeys(type, new QFilter("number", "=", "RICC_COMMON_ROLE_S").toArray(), null, -1);
            // The row with the preset number is removed whatever the type is, and isExportAll
            // turns off the per-row summary lines.
            selectRows.removeIf(row -> presetIds.contains(row.getPrimaryKeyValue()));
            isExportAll = true;
        }
        int totalSize = selectRows.size();
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();

        String entityName = (String) custParam.get("entityname");
        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));

        // 角色导出逻辑
        StringBuilder roleSqls = new StringBuilder();
        // splitBatch is called with 10 as the batch size; each batch it returns becomes exactly
        // one JSON file.
        int batchSize = 10;
        List<List<ListSelectedRow>> splitBatchList = BatchSplitUtil.splitBatch(selectRows, batchSize);
        int splitCount = splitBatchList.size();
        // A running count of processed rows across all batches; it numbers the summary lines and
        // is the progress numerator.
        int successcount = 0;
        try {
            for (int i = 0; i < splitCount; i++) {
                List<ListSelectedRow> batchSelectRows = splitBatchList.get(i);

                // 生成待处理的info信息
                successcount = setRoleSelectedInfo(batchSelectRows, isExportAll, selectedInfo, successcount);

                // 导出前需要进行过滤
                if (TYPE_PERM_ROLE.equals(type) ||  TYPE_PERM_OPRATIONRULE.equals(type)) {
                    // Roles and operation rules share a helper that drops rows numbered
                    // RICC_COMMON_ROLE_S, while business roles drop any key found in
                    // riccBizPermSet.
                    getCommonRoleOrOpRuleSqlStr(batchSelectRows, type, roleSqls);
                } else if (TYPE_PERM_BIZROLE.equals(type)) {
                    getbizRoleSqlStr(batchSelectRows, riccBizPermSet, roleSqls);
                }

                // Adding the batch index keeps names unique when several batches finish within the
                // same millisecond, for example "<millis>_0.json" and "<millis>_1.json".
                String filename = System.currentTimeMillis() + "_" + i + ".json";
                stringToFile(sdpInputParams.getLocalPath(), filename, roleSqls);
                // Clearing the buffer after each write means every file holds only its own batch's
                // SQL.
                roleSqls.delete(0, roleSqls.length());
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, totalSize, successcount);
            }
            // The progress is marked complete before the message about building the file is shown.
            ScheduleUtil.addPacketProgressComplete(addPacketProgress);
            ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger,
                ResManager.loadKDString("数据处理已完成，正在生成文件...", "DataPacketHelper_1", "sys-ricc-business", new Object[0]));

            if (!isExportAll){
                sdpOutputParams.setSelectedInfo(selectedInfo.toString());
            }
            // The whole local directory is zipped under the entity name, and the returned path
            // becomes the export path.
            String zipName = FileUtils.dirToZip(sdpInputParams.getLocalPath(), entityName);
            sdpOutputParams.setExportFilePath(zipName);
        } catch (KDException e) {
            // KDException raised during batching, writing or zipping is logged and reported with
            // the entity name instead of being thrown on.
            logger.error("DataPacketHelper.roleExport 执行发生异常。", e);
            sdpOutputParams.append(String.format(CommonConstant.getExportFileErrorTip(), entityName), e);
        }

        boolean success = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(success);

        return sdpOutputParams;
    }

    /**
     * Reads the nested custParam["custparam"]["filters"]; returns null when custparam is missing
     * or is not a Map, and that null is passed on as the filter.
     */
    private static String getFilters(Map<String, Object> custParam) {
        Object custParamObject = custParam.get("custparam");
        String filters = null;
        if (custParamObject instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> param = (Map<String, Object>) custParamObject;
            filters = (String) param.get("filters");
        }
        return filters;
    }

    /**
     * Keys are parsed with Long.parseLong on their string form, so they must be numeric.
     * Collecting them in a set merges duplicates before the preset ids are removed. A batch made
     * only of preset ids sends an empty set to generateBizRolesSql.
     */
    private static void getbizRoleSqlStr(List<ListSelectedRow> batchSelectRows, Set<Long> bizPermSet, StringBuilder roleSqls) {
        // 根据选中的节点，生成sql字符串
        Set<Long> selectIdSet = new HashSet<>(batchSelectRows.size());

        for (int j = 0; j < batchSelectRows.size(); j++) {
            ListSelectedRow selectedRow = batchSelectRows.get(j);
            selectIdSet.add(Long.parseLong(selectedRow.getPrimaryKeyValue().toString()));
        }
        // 去掉集合中预置的id
        selectIdSet.removeAll(bizPermSet);

        roleSqls.append(PermissionServiceHelper.generateBizRolesSql(selectIdSet));
    }

    /**
     * Keys are kept as strings and rows are skipped by number, not by key, so the preset common
     * role is dropped in whichever batch it falls.
     */
    private static void getCommonRoleOrOpRuleSqlStr(List<ListSelectedRow> batchSelectRows, String type, StringBuilder roleSqls) {
        // 根据选中的节点，生成sql字符串
        Set<String> selectIdSet = new HashSet<>(batchSelectRows.size());

        for (int j = 0; j < batchSelectRows.size(); j++) {
            ListSelectedRow selectedRow = batchSelectRows.get(j);
            String id = String.valueOf(selectedRow.getPrimaryKeyValue());
            // 跳过预置的通用角色
            if ("RICC_COMMON_ROLE_S".equals(selectedRow.getNumber())) {
                continue;
            }
            selectIdSet.add(id);
        }

        // Any type other than perm_role goes to the operation-rule generator; roleExport calls
        // this only for roles and operation rules.
        if (TYPE_PERM_ROLE.equals(type)) {
            roleSqls.append(PermissionServiceHelper.generateComRolesSql(selectIdSet));
        } else {
            roleSqls.append(PermissionServiceHelper.generateOpRulesSql(selectIdSet, true, true, true, true));
        }

    }

    private static int setRoleSelectedInfo(List<ListSelectedRow> batchSelectRows, boolean isExportAll, StringBuilder selectedInfo, int successcount) {
        if (isExportAll){
            successcount += batchSelectRows.size();
            return successcount;
        }
        for (int j = 0; j < batchSelectRows.size(); j++) {
            ListSelectedRow selectedRow = batchSelectRows.get(j);
            // successcount++ + 1 uses the old value plus one and then increments, which keeps the
            // line numbers 1-based.
            selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", successcount++ + 1, selectedRow.getNumber(), selectedRow.getName()));
        }
        return successcount;
    }


    /**
     * Writes the whole buffer to filePath/filename, replacing any existing file; any failure
     * becomes a RiccBizException naming the full path.
     */
    private static void stringToFile(String filePath, String filename, StringBuilder roleSqls) {
        String fullFilePath = filePath + File.separator + filename;
        try (FileWriter fileWriter = new FileWriter(fullFilePath);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            // 将字符串内容写入文件
            bufferedWriter.write(roleSqls.toString());
            bufferedWriter.flush();
        } catch (Exception e) {
            logger.error("stringToFile 发生错误", e);
            String msgTpl = ResManager.loadKDString("写入文件[%1$s]失败，%2$s", "DataPacketHelper_5", "sys-ricc-business", new Object[0]);
            throw new RiccBizException(String.format(msgTpl, fullFilePath, e.getMessage()), e);
        }
    }

    /**
     * Replays an exported role packet. Each zip entry is one batch of SQL text that is written out
     * again and imported through PermissionServiceHelper, and per-file success counts decide the
     * result and cache clearing.
     */
    public static SdpOutputParams roleImport(SdpInputParams sdpInputParams, String type) {
        Map<String, Object> param = sdpInputParams.getParam();
        String fileUrl = (String) param.get("fileUrl");

        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String entityName = guide.getString("name");
        String appId = guide.getString("page.bizappid");
        SdpOutputParams sdpOutputParams = new SdpOutputParams();

        long currentUserId = UserServiceHelper.getCurrentUserId();
        // 管理员校验
        boolean isAdmin;
        // The administrator check applies only to roles and business roles; operation-rule imports
        // skip straight to the permission check.
        if (!TYPE_PERM_OPRATIONRULE.equals(type)) {
            isAdmin = PermissionServiceHelper.isAdminUser(currentUserId);
            if (!isAdmin) {
                sdpOutputParams.append(String.format(ResManager.loadKDString("管理员才可以设置%s，请添加权限后再试",
                    "DataPacketHelper_9", "sys-ricc-business", new Object[0]), entityName));
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
        }

        // The type string serves as the entity number here, and both permission items are
        // required.
        boolean hasPermissions = checkPermissions(currentUserId, appId, type, entityName, sdpOutputParams, "47150e89000000ac", "47156aff000000ac");
        if (!hasPermissions){
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        // A fresh local directory holds the intermediate files created by exportDataBySqlFile; it
        // is deleted after processing whatever the outcome.
        String localPath = FileUtils.generateLocalPath();
        File localFile = FileUtils.checkAndCreateDir(localPath);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        int totalFileNum = 0;
        int successFileNum = 0;

        // The uploaded file is read directly from the attachment file service, without the
        // temporary URL that importPacket uses.
        try (InputStream inputStream = fileService.getInputStream(fileUrl);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry entry;

            StringBuilder sqlBd = new StringBuilder();
            // The entry is counted before it is read, so an entry that fails or throws still
            // counts toward the total.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                totalFileNum++;
                // 读取批次文件
                BufferedReader br = new BufferedReader(new InputStreamReader(zipInputStream, StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators, so the lines of an entry are joined with no
                    // separator between them.
                    sqlBd.append(line);
                }
                // 导出批次文件
                List<String> fileList = PermissionServiceHelper.exportDataBySqlFile(sqlBd, localPath, 500000);
                // 导入批次文件
                boolean res = PermissionServiceHelper.importDataBySqlFile(fileList);
                if (res) {
                    successFileNum++;
                } else {
                    logger.error(String.format("批次文件【%s】,导入失败！", entry.getName()));
                    sdpOutputParams.append(String.format(ResManager.loadKDString("批次文件【%s】,导入失败！", "DataPacketHelper_6", "sys-ricc-business", new Object[0]), entry.getName()));

                }
                // The buffer is cleared for each entry, so every batch is imported on its own.
                sqlBd.delete(0, sqlBd.length());
            }
        } catch (IOException | RuntimeException e) {
            logger.error("DataPacketHelper.roleImport 执行发生异常。", e);
            sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), entityName), e);
        }
        // There are three outcomes. If every file succeeded and there was at least one, the cache
        // is cleared and the import succeeds. If some succeeded, the cache is still cleared and a
        // summary is added. If none succeeded, including an empty zip with a total of 0, only the
        // summary is added. Four files with three successes take the middle branch.
        if (totalFileNum > 0 && successFileNum == totalFileNum) {
            CacheMrg.clearAllCache();
            sdpOutputParams.setSuccess(true);
        } else if (successFileNum > 0) {
            // 部分成功
            CacheMrg.clearAllCache();
            // insert(0, …) puts the count summary ahead of the per-file messages already in the
            // error buffer.
            sdpOutputParams.getError().insert(0, String.format(ResManager.loadKDString("存在导入不成功的文件，总文件数；%1$s,成功文件数：%2$s", "DataPacketHelper_7", "sys-ricc-business", new Object[0]), totalFileNum, successFileNum));
            sdpOutputParams.setSuccess(false);
        } else {
            // 全部失败
            sdpOutputParams.getError().insert(0, String.format(ResManager.loadKDString("全部导入不成功的文件，总文件数；%s", "DataPacketHelper_8", "sys-ricc-business", new Object[0]), totalFileNum));
            sdpOutputParams.setSuccess(false);
        }

        // Cleanup runs on every path that reaches this point, including after a caught exception.
        if (localFile.exists()) {
            AppUtils.deleteKd(localFile);
        }

        // 返回成功与失败的文件数
        Map<String, Object> params = new HashMap<>(2);
        params.put("successCount", successFileNum);
        params.put("failedCount", (totalFileNum - successFileNum));
        sdpOutputParams.setParam(params);

        return sdpOutputParams;
    }

    /**
     * 导出工作流到ZIP包
     *
     * @param out        ZIP输出流
     * @param deployFile 部署文件
     */
    public static void exportWfToZipFile(ZipOutputStream out, DeployFile deployFile) {
        // The content is encoded as UTF-8 and written as one DEFLATED entry named after the deploy
        // file. The stream is not closed here, so the caller can keep adding entries and must
        // finish the zip itself.
        String content = deployFile.getFileContent();
        try {
            try (BufferedInputStream in = new BufferedInputStream(
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)))) {
                String fileName = deployFile.getFileName();
                ZipEntry entry = new ZipEntry(fileName);
                entry.setMethod(ZipEntry.DEFLATED);
                out.putNextEntry(entry);
                int n = 0;
                byte[] buf = new byte[1024];
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            logger.error("导出工作流，流程方案和流程管理到zip包异常", e);
            // IO failures become a KDException with the download-failed error code, so callers see
            // a platform error instead of a checked exception.
            throw new KDException(e, BosErrorCode.downloadFailed,
                String.format("Error:%s.", e.getMessage()));
        }
    }

    /**
     * 将目录下的文件压缩成ZIP包
     *
     * @param zipName ZIP文件名
     * @param zipPath 待压缩目录，ZIP包也生成在此目录
     * @return ZIP包路径
     */
    private static String zipFiles(String zipName, String zipPath) {
        // The walk starts from a one-element array holding the root directory; zipFile expands
        // directories recursively.
        JSONArray files = new JSONArray();
        files.add(zipPath);
        // getName drops any directory part of zipName, so the archive always lands directly inside
        // zipPath.
        Path customZipPath = Paths.get(zipPath, FilenameUtils.getName(zipName));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            zipFile(files, out);
        } catch (IOException e) {
            logger.error("DataPacketHelper.zipFiles 发生异常", e);
            throw new RiccBizException(e);
        }
        return customZipPath.toString();
    }


    /**
     * Walks the paths depth-first: a directory is replaced by its children's canonical paths and
     * walked again. A child whose canonical path cannot be read is logged and skipped, but a
     * file's own path failure throws.
     */
    private static void zipFile(JSONArray files, ZipOutputStream out) {
        for (int i = 0; i < files.size(); i++) {
            File file = FileUtils.createFile((String) files.get(i));
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                assert listFiles != null;
                for (File tempFile : listFiles) {
                    try {
                        tempFiles.add(tempFile.getCanonicalPath());
                    } catch (IOException e) {
                        logger.error("DataPacketHelper.zipFile 异常", e);
                    }
                }
                zipFile(tempFiles, out);
            } else {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                    logger.error("DataPacketHelper.zipFile 获取path异常", e);
                    throw new RiccBizException(e);
                }
                Path zipPath = Paths.get(DevportalUtil.checkFilePath(path));

                // 只打包metadata目录下的文件，条目名从metadata开始
                if (path.contains("metadata")) {
                    path = path.substring(path.indexOf("metadata"));
                    // Backslashes from Windows paths are turned into '/', the separator zip entry
                    // names use.
                    if (path.contains("\\")) {
                        path = path.replace('\\', '/');
                    }
                    try {
                        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipPath))) {
                            ZipEntry entry = new ZipEntry(path);
                            entry.setMethod(ZipEntry.DEFLATED);
                            out.putNextEntry(entry);
                            int n = 0;
                            byte[] buf = new byte[1024];
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                            // Each entry is closed after its bytes are copied, so the next
                            // putNextEntry starts a clean entry.
                            out.closeEntry();
                        }
                    } catch (Exception e) {
                        // Any read or write failure for a single file aborts the whole zip by
                        // throwing RiccBizException.
                        logger.error("DataPacketHelper.zipFile 异常", e);
                        throw new RiccBizException(e);
                    }
                }
            }
        }

    }

    /**
     * 获取ZIP包当前条目的文件内容
     *
     * @param zipIn ZIP输入流
     * @return 文件内容
     * @throws IOException 读取失败
     */
    public static String getZipFileContent(ZipInputStream zipIn) throws IOException {
        // Reads the current entry until read returns no more bytes and decodes everything as UTF-8
        // at once, so multi-byte characters are never split across the 4096-byte buffer. The
        // stream is left at the end of the entry, ready for getNextEntry.
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
        while ((len = zipIn.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        byte[] buff = out.toByteArray();
        sb.append(new String(buff, 0, buff.length, StandardCharsets.UTF_8));
        return sb.toString();
    }

    /**
     * 校验传入的元数据标识有没有权限，并返回没有权限的元数据标识显示至前端作业任务中
     *
     * @param userId           用户id
     * @param appId            应用id
     * @param entityNumber     元数据标识
     * @param entityName       元数据名称（可以和元数据标识一致）
     * @param sdpOutputParams  输出参数
     * @param permissionItems  权限项
     * @return 返回值
     */
    public static boolean checkPermissions(long userId, String appId, String entityNumber, String entityName, SdpOutputParams sdpOutputParams, String... permissionItems){
        // Only items whose map value is Boolean.FALSE count as missing; items absent from the
        // returned map or mapped to null are treated as granted.
        Map<String, Boolean> permMap = PermissionServiceHelper.checkMultiPermItemInfos(userId, appId, entityNumber, Arrays.stream(permissionItems).collect(Collectors.toSet()));
        Set<String> noPermissionItems = new HashSet<>(permissionItems.length);
        // 循环判断是否有权限
        for (Map.Entry<String, Boolean> permEntry : permMap.entrySet()) {
            Boolean hasPermission = permEntry.getValue();
            if (Boolean.FALSE.equals(hasPermission)) {
                noPermissionItems.add(permEntry.getKey());
            }
        }

        // Missing item ids are looked up in perm_permitem and their names joined with commas. If
        // items A, B and C are checked and only B is false, the message names only B's display
        // name and the method returns false.
        if (!noPermissionItems.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", noPermissionItems);
            DynamicObjectCollection permItems = QueryServiceHelper.query("perm_permitem", "name", qFilter.toArray());
            String permName = permItems.stream().map(p -> p.getString("name")).collect(Collectors.joining(","));
            String noPermTips = ResManager.loadKDString("没有%1$s的%2$s权限，请添加权限后再试", "DataPacketHelper_10", "sys-ricc-business", new Object[0]);
            sdpOutputParams.append(String.format(noPermTips, entityName, permName));
            return false;
        }

        return true;
    }
}
