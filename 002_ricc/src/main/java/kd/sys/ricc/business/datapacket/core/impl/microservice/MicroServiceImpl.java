/*
 * Sends data packets through a configured microservice, exporting a selection in batches and
 * importing the entries of a zip file one by one. On export, the rows are split into batches and
 * each batch goes to the service in a shared parameter map. Each reply is checked, and its file is
 * written to the local directory, fetched either from a temp-file URL or from a returned byte
 * array. The directory is zipped only after every batch succeeds. On import, each zip entry is
 * sent to the service as a temp-file URL or a byte array, failures are counted per file, and
 * success and failure counts are reported at the end.
 */
package kd.sys.ricc.business.datapacket.core.impl.microservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.FileTransferType;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.FileUtils;

/**
 * description: 微服务方式数据打包实现类，提供两个方法：批量打包导出、批量打包导入
 */
public class MicroServiceImpl implements ISubDataPacket {

    private final static Log logger = LogFactory.getLog(MicroServiceImpl.class);
    /**
     * 微服务导出方法
     */
    public static final String EXPORT_PACKET = "exportPacket";
    /**
     * 微服务导入方法
     */
    public static final String IMPORT_PACKET = "importPacket";
    /**
     * 云编号
     */
    public static final String CLOUD = "cloud";
    /**
     * 微服务应用编号
     */
    public static final String APP_ID = "appid";
    /**
     * 微服务名称
     */
    public static final String SERVICE_NAME = "servicename";
    /**
     * 批次大小
     */
    public static final String BATCH_COUNT = "batchcount";
    /**
     * 自定义参数
     */
    public static final String PARAMS = "params";
    /**
     * Map key for a file passed as raw bytes: read from the service reply on export and put into
     * the request parameters on import.
     */
    public static final String BYTE_ARR = "byte_arr";


    /**
     * Returns a format template whose single %s takes the 1-based batch number; callers append the
     * actual reason after it, for example the reply's msg.
     */
    private String getMicroFail() {
        return ResManager.loadKDString("微服务分批处理数据出错，批次编号：%s，错误原因：",
                "MicroServiceImpl_0", "sys-ricc-platform");
    }


    /**
     * @param sdpInputParams 封装的方法参数
     * @return SdpOutputParams 封装的方法返回参数
     * 数据导出方法
     * 1、判断当前导出的数据是否选中了数据，未选中时导出全部数据
     * 2、将数据分批处理，一批次数数据传给微服务接口
     * 3、接收微服务接口返回的参数，处理微服务接口返回的数据
     * 4、最终以zip包的形式再能前端下载
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        // Works as one pass over the batches: any batch that fails returns at once, which skips
        // the final zip and the progress-complete call. Files written by earlier batches stay in
        // the local directory.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        ListSelectedRowCollection selectedRows = sdpInputParams.getSelectRows();
        Map<String, Object> param = sdpInputParams.getParam();
        String entityNumber = (String) param.get("entitynumber");
        String entityName = (String) param.get("entityname");
        boolean isAllExport = false;
        // An empty selection means export everything: all rows of the entity are queried, narrowed
        // by the optional "filters" string in custparam. isAllExport then suppresses the per-row
        // selected-info listing.
        if (selectedRows.isEmpty()) {
            logger.info("微服务方式批量打包导出数据开始");
            Map<String, Object> custParam = (Map<String, Object>) param.get("custparam");
            String filters = custParam == null ? null : (String) custParam.get("filters");
            selectedRows = CommonQuery.getAllSelectDatas(entityNumber, filters);
            isAllExport = true;
        }
        int totalSize = selectedRows.size();
        String serviceConfig = (String) param.get("serviceconfig");
        JSONObject obj = JSON.parseObject(serviceConfig);
        // fastjson getIntValue gives 0 when the key is absent, so the batch size comes straight
        // from the service config without a default here.
        int batchCount = obj.getIntValue(BATCH_COUNT);
        String fileTransferType = obj.getString("filetransfertype");
        String custParamStr = obj.getString(PARAMS);

        MicroServiceParam microServiceParam = getMicroServiceParam(obj, "exportPacket");
        List<List<ListSelectedRow>> splitList = BatchSplitUtil.splitBatch(selectedRows, batchCount);
        // Fixed request fields shared by every call. Only the "listSelectedRowList" entry is
        // replaced before each batch call.
        Map<String, Object> microParamMap = new HashMap<>(5);
        microParamMap.put("entity_number", entityNumber);
        microParamMap.put("entity_name", entityName);
        microParamMap.put("file_transfer_type", fileTransferType);
        microParamMap.put("params", custParamStr);
        microServiceParam.setParas(microParamMap);
        MicroServiceHandler microServiceHandler = new MicroServiceHandler();
        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo
                .append(String.format(ResManager.loadKDString("总数据：%d条%n", "MicroServiceImpl_1", "sys-ricc-platform"), totalSize));
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        Map<String, Object> resultMap;
        int successCount = 0;
        for (int i = 0; i < splitList.size(); i++) {
            List<ListSelectedRow> oneBatchList = splitList.get(i);
            microParamMap.put("listSelectedRowList", oneBatchList);
            try {
                resultMap = (Map<String, Object>) microServiceHandler.execute(microServiceParam);
            } catch (Exception e) {
                // i + 1 turns the loop index into a 1-based batch number, so a failure in the
                // third batch (i = 2) reports batch 3.
                sdpOutputParams.append(String.format(getMicroFail(), i + 1), e);
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
            if (!isRightMicroServiceParams(resultMap, "exportPacket", fileTransferType, sdpOutputParams)) {
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
            // Safe to unbox here because isRightMicroServiceParams has already confirmed "code" is
            // present. It must be an Integer, or the cast throws ClassCastException. Any value
            // other than 0 is treated as a service-side failure.
            int code = (int) resultMap.get("code");
            if (code != 0) {
                sdpOutputParams.append(String.format(getMicroFail(), i + 1) + resultMap.get("msg"), (String) resultMap.get("dev_msg"));
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
            // 数据的导出，获取临时文件中的文件，保存到本地
            String localDir = sdpInputParams.getLocalPath();
            if (!getFileToLocal(localDir, sdpOutputParams, fileTransferType, resultMap, i)) {
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
            successCount = successCount + oneBatchList.size();
            setBatchSelectedInfo(oneBatchList, selectedInfo, isAllExport, i);
            // Progress is reported as rows done out of totalSize. For example, 250 rows in batches
            // of 100 report 100, 200, then 250.
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, totalSize, successCount);
        }
        // When the loop finishes without returning early, successCount is the sum of all batch
        // sizes, so success depends on the batches covering every selected row.
        sdpOutputParams.setSuccess(totalSize == successCount);
        if (sdpOutputParams.isSuccess()) {
            // The numbered row listing is attached only for an explicit selection; a full export
            // gives no listing.
            if (!isAllExport)
                sdpOutputParams.setSelectedInfo(selectedInfo.toString());
            // The whole local directory, holding one file per batch, is zipped under the entity
            // name, and that zip path becomes the export result.
            String zipName = FileUtils.dirToZip(sdpInputParams.getLocalPath(), entityName);
            sdpOutputParams.setExportFilePath(zipName);
        }
        ScheduleUtil.addPacketProgressComplete(addPacketProgress);
        return sdpOutputParams;
    }

    /**
     * Writes one batch's returned file into localDir and returns false after recording a message
     * on failure. The file name defaults to the current millisecond timestamp. When the reply
     * supplies a name, the batch index is prefixed so batches do not collide; for example, batch 0
     * returning "data.xlsx" is saved as "0_data.xlsx".
     */
    public boolean getFileToLocal(String localDir, SdpOutputParams sdpOutputParams, String fileTransferType,
                                  Map<String, Object> resultMap, int i) {
        String fileName = System.currentTimeMillis() + "";
        InputStream fileInputStream = null;
        // 临时文件的方式，根据临时文件地址获取文件内容
        if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
            String exportUrl = (String) resultMap.get("export_url");
            TempFileCacheDownloadable.Content content = FileUtils.getCacheContentFromTempUrl(exportUrl);
            if (content == null) {
                sdpOutputParams.append(String.format(getMicroFail(), i + 1));
                sdpOutputParams.append(String.format(ResManager.loadKDString("从临时文件地址：%s, 获取文件失败。",
                        "MicroServiceImpl_2", "sys-ricc-platform"), exportUrl));
                sdpOutputParams.setSuccess(false);
                return false;
            }
            fileName = i + "_" + content.getFilename();
            fileInputStream = content.getInputStream();
        } else {
            // 本地字节数组，直接返回一个文件的字节数组
            byte[] byteArr = (byte[]) resultMap.get(BYTE_ARR);
            String returnFileName = (String) resultMap.get("file_name");
            if (returnFileName != null) {
                fileName = i + "_" + FileUtils.getFileNameFromPath(returnFileName);
            }
            // A missing or zero-length array is a failure, so no empty file is ever written for a
            // batch.
            if (byteArr == null || byteArr.length == 0) {
                sdpOutputParams.append(String.format(getMicroFail(), i + 1));
                sdpOutputParams.append(ResManager.loadKDString("获取文件失败，从返回的byte 数组中获取不到文件。",
                        "MicroServiceImpl_3", "sys-ricc-platform"));
                sdpOutputParams.setSuccess(false);
                return false;
            }
            fileInputStream = new ByteArrayInputStream(byteArr);
        }
        File tempFile = FileUtils.createFile(localDir + File.separator + fileName);
        try (OutputStream os = new FileOutputStream(tempFile)) {
            FileUtils.inputStreamToOutputStream(fileInputStream, os);
        } catch (IOException e) {
            sdpOutputParams.append(
                    String.format(ResManager.loadKDString("%s获取文件失败。", "MicroServiceImpl_4", "sys-ricc-platform"), String.format(getMicroFail(), i + 1)), e);
            sdpOutputParams.setSuccess(false);
            return false;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("微服务流关闭失败。");
                }
            }
        }
        return true;
    }

    /**
     * Adds a batch header and one tab-separated line per row (position, number, name) to the
     * selected-info text. For example, batch index 0 with one row gives header batch 1 and then
     * "1\t\t<number>\t\t<name>".
     */
    public void setBatchSelectedInfo(List<ListSelectedRow> oneBatchList, StringBuilder selectedInfo, boolean isAllExport, int batch) {
        if (isAllExport) {
            return;
        }
        int batchNumber = batch + 1;
        selectedInfo.append(String
                .format(ResManager.loadKDString("----分批数据，批次编号：%s----%n", "MicroServiceImpl_5", "sys-ricc-platform"), batchNumber));
        for (int j = 0; j < oneBatchList.size(); j++) {
            selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", j + 1, oneBatchList.get(j).getNumber(), oneBatchList.get(j).getName()));
        }
    }

    /**
     * Validates a service reply in a fixed order: non-null map, then "code", then "msg" when code
     * is nonzero. Only for a successful export does it also check the file key: byte_arr for the
     * ByteArray type, export_url for any other type. Each failure appends a message explaining the
     * expected keys and returns false.
     */
    public Boolean isRightMicroServiceParams(Map<String, Object> resultMap, String method, String fileTransferType, SdpOutputParams sdpOutputParams) {
        if (resultMap == null) {
            sdpOutputParams.append(ResManager.loadKDString("微服务返回参数为null，请确认。", "MicroServiceImpl_6", "sys-ricc-platform"));
            // For a null reply, the expected keys are described per method: export lists the file
            // keys, while import only needs code and msg.
            sdpOutputParams.append(String.format(ResManager.loadKDString("%1$s方法需要返回map参数为%2$s", "MicroServiceImpl_7", "sys-ricc-platform"),
                    method, EXPORT_PACKET.equals(method)
                            ? ResManager.loadKDString("code,msg,export_url（传输类型为临时文件时），byte_arr（传输类型为byte数组时）", "MicroServiceImpl_8", "sys-ricc-platform")
                            : "code,msg"));
            return false;
        }
        if (!resultMap.containsKey("code")) {
            sdpOutputParams.append(ResManager.loadKDString("微服务返回参数异常，必须返回code（微服务执行状态）。",
                    "MicroServiceImpl_9", "sys-ricc-platform"));
            return false;
        }
        int code = (int) resultMap.get("code");
        if (code != 0 && !resultMap.containsKey("msg")) {
            sdpOutputParams.append(ResManager.loadKDString("处理的数据未成功时，必须返回msg（错误信息）,可选返回dev_msg（堆栈信息）。",
                    "MicroServiceImpl_10", "sys-ricc-platform"));
            return false;
        }
        if (code == 0 && EXPORT_PACKET.equals(method)) {
            if (FileTransferType.ByteArray.getValue().equals(fileTransferType)) {
                if (!resultMap.containsKey(BYTE_ARR)) {
                    sdpOutputParams.append(ResManager.loadKDString("导出数据必须返回byte_arr（导出的byte数组）。", "MicroServiceImpl_11", "sys-ricc-platform"));
                    return false;
                }
            } else if (!resultMap.containsKey("export_url")) {
                sdpOutputParams.append(ResManager.loadKDString("导出数据必须返回export_url（导出的临时文件地址）。", "MicroServiceImpl_12", "sys-ricc-platform"));
                return false;
            }
        }
        return true;
    }

    /**
     * @param sdpInputParams 封装的方法参数
     * @return SdpOutputParams 封装的方法返回参数
     * <p>
     * 数据导入的入口方法，获取文件信息，调用微服务循环处理文件
     * 传入的参数中可能带有用户自定义参数（custparam），会一并传给微服务。
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        // Unlike export, the service config comes from the guide record's "plugin" field, and the
        // entity number and name also come from that record.
        Map<String, Object> param = sdpInputParams.getParam();
        Map<String, Object> customParam = (Map<String, Object>) param.get("custparam");
        // 获取文件路径
        String fileUrl = (String) param.get("fileUrl");
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String serviceConfig = guide.getString("plugin");
        JSONObject obj = JSON.parseObject(serviceConfig);
        String fileTransferType = obj.getString("filetransfertype");
        String microCustomParamStr = obj.getString(PARAMS);
        MicroServiceParam microServiceParam = getMicroServiceParam(obj, IMPORT_PACKET);
        // 获取文件输入流，遍历zip 包中的文件，每个文件都执行入库，不进行事务的控制。
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        int totalFileNum = 0;
        int successFileNum = 0;
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        MicroServiceHandler microServiceHandler = new MicroServiceHandler();
        Map<String, Object> microParamMap = new HashMap<>(5);
        microParamMap.put("entity_number", guide.getString("page.number"));
        microParamMap.put("entity_name", guide.getString("name"));
        microParamMap.put("file_transfer_type", fileTransferType);
        microParamMap.put("params", microCustomParamStr);
        microServiceParam.setParas(microParamMap);
        // User custom parameters are merged after the fixed fields, so a custom key with the same
        // name, such as "params", overwrites the configured value.
        if (customParam != null) {
            microParamMap.putAll(customParam);
        }
        // 逐个文件调用微服务，返回的参数中提供了成功文件数与失败文件数
        try (InputStream inputStream = fileService.getInputStream(fileUrl); ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Every entry returned by the zip stream counts toward the total, before any
                // processing result is known.
                totalFileNum++;
                String fileName = entry.getName();
                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    // ZipInputStream reads only up to the end of the current entry, so this copies
                    // exactly one file's bytes into memory.
                    FileUtils.inputStreamToOutputStream(zipInputStream, byteArrayOutputStream);
                    getImportFileParams(fileTransferType, cache, microParamMap, fileName, byteArrayOutputStream);
                    Map<String, Object> resultMap;
                    try {
                        resultMap = (Map<String, Object>) microServiceHandler.execute(microServiceParam);
                    } catch (Exception ex) {
                        sdpOutputParams
                                .append(String.format(ResManager.loadKDString("微服务分批引入数据出错，批次文件：%1$s, 错误原因：%2$s",
                                        "MicroServiceImpl_13", "sys-ricc-platform"), fileName, ex.getMessage()), ex);
                        sdpOutputParams.setSuccess(false);
                        continue;
                    }
                    // An invalid reply is skipped without incrementing successFileNum. The final
                    // success flag is later derived from the counts, so the file still counts as
                    // failed.
                    if (!isRightMicroServiceParams(resultMap, "importPacket", fileTransferType, sdpOutputParams)) {
                        continue;
                    }
                    int code = (int) resultMap.get("code");
                    if (code != 0) {
                        sdpOutputParams.append(String.format(
                                ResManager.loadKDString("文件名：%1$s, 数据处理出错，错误原因：%2$s", "MicroServiceImpl_14", "sys-ricc-platform"),
                                fileName, resultMap.get("msg")), (String) resultMap.get("dev_msg"));
                        sdpOutputParams.setSuccess(false);
                    } else {
                        successFileNum++;
                    }
                }
            }
        } catch (IOException e) {
            logger.error(e);
            sdpOutputParams.append(ResManager.loadKDString("获取文件发生异常。", "MicroServiceImpl_15", "sys-ricc-platform"), e);
            sdpOutputParams.setSuccess(false);
        }
        // Runs after all entries and overwrites the earlier success flags with a status based on
        // the counts.
        getFileImportTips(sdpOutputParams, totalFileNum, successFileNum);
        return sdpOutputParams;
    }

    /**
     * Puts the current entry's content into the request map under import_url (temp-file mode) or
     * byte_arr (any other type). Since the transfer type is fixed for the run, each call replaces
     * the previous entry's value under the same key.
     */
    public void getImportFileParams(String fileTransferType, TempFileCache cache, Map<String, Object> microParamMap, String fileName,
                                    ByteArrayOutputStream byteArrayOutputStream) {
        if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
            // The bytes are stored in the temp-file cache. The third argument is the cache timeout
            // passed to saveAsUrl.
            String tempFileUrl = cache.saveAsUrl(fileName, byteArrayOutputStream.toByteArray(), 5000);
            // 相对路径的临时文件地址补全为带域名的完整地址
            if (tempFileUrl.startsWith("tempfile") && !tempFileUrl.contains("http")) {
                tempFileUrl = UrlService.getDomainContextUrl() + "/" + tempFileUrl;
            }
            microParamMap.put("import_url", tempFileUrl);
        } else {
            microParamMap.put(BYTE_ARR, byteArrayOutputStream.toByteArray());
        }
    }

    /**
     * Sets the final import status from the counts and puts a summary at the front of the error
     * text. Equal counts mean success, including an empty archive (0 of 0). For example, 3 of 5
     * gives a partial-failure message with failedCount 2, and 0 of 5 gives the all-failed message.
     */
    public void getFileImportTips(SdpOutputParams sdpOutputParams, int totalFileNum, int successFileNum) {
        if (successFileNum == totalFileNum) {
            sdpOutputParams.setSuccess(true);
        } else if (successFileNum > 0) {
            sdpOutputParams.getError().insert(0, String.format(
                    ResManager.loadKDString("存在导入不成功的文件，总文件数：%1$s,成功文件数：%2$s", "MicroServiceImpl_16", "sys-ricc-platform"), totalFileNum,
                    successFileNum));
            sdpOutputParams.setSuccess(false);
        } else {
            sdpOutputParams.getError().insert(0,
                    String.format(ResManager.loadKDString("文件全部导入不成功的，总文件数：%s；", "MicroServiceImpl_17", "sys-ricc-platform"), totalFileNum));
            sdpOutputParams.setSuccess(false);
        }
        // successCount and failedCount are returned as output parameters for every outcome,
        // including full success.
        Map<String, Object> param = new HashMap<>(2);
        param.put("successCount", successFileNum);
        param.put("failedCount", totalFileNum - successFileNum);
        sdpOutputParams.setParam(param);
    }

    /**
     * 获取微服务传输参数
     *
     * @param obj
     */
    public MicroServiceParam getMicroServiceParam(JSONObject obj, String methodName) {
        // 微服务 传递的json参数
        String cloudNumber = obj.getString(CLOUD);
        String appNumber = obj.getString(APP_ID);
        String serviceName = obj.getString(SERVICE_NAME);
        // Builds the call target from the config's cloud, appid and servicename values plus the
        // given method name. The request parameters are left for the caller to set with setParas.
        MicroServiceParam microServiceParam = new MicroServiceParam();
        microServiceParam.setCloudNumber(cloudNumber);
        microServiceParam.setAppNumber(appNumber);
        microServiceParam.setServiceName(serviceName);
        microServiceParam.setMethodName(methodName);
        return microServiceParam;
    }
}
