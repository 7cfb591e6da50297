/*
 * Exports selected rows of an entity as a JSON data packet and imports such a packet back through
 * JsonDataPacketImpl. Export fills SdpInputParams with the selected rows, a newly created local
 * directory and the whole request map. It then returns the written file either as a temporary-file
 * download URL or as raw bytes, chosen by file_transfer_type. Import reads the packet from a temp
 * URL or a byte array and parses it into a JSONObject. It takes out entityType and passes the
 * remaining entries to a batch save in rollback or resume mode. Results go back in a map whose
 * code key, where set, is 0 for success and 1 for failure, with msg and dev_msg text.
 */
package kd.sys.ricc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.api.IDataPacketDemoService;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.enums.FileTransferType;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 *@Description: 数据包导入导出样例api实现
 */

public class DataPacketDemoServiceImpl implements IDataPacketDemoService {
    private static final Log logger = LogFactory.getLog(DataPacketDemoServiceImpl.class);

    /**
     *  通用数据包导出
     */
    @Override
    public Map<String, Object> exportPacket(Map<String, Object> reqMap) {
        String entitynumber = (String)reqMap.get("entity_number");
        String fileType = (String) reqMap.get("file_transfer_type");
        // The same map is passed whole as the export parameters below, so the entity number also
        // travels under this key; the caller's map is changed in place.
        reqMap.put("entitynumber",entitynumber);
        List<ListSelectedRow> listSelectedRowList = (List<ListSelectedRow>) reqMap.get("listSelectedRowList");



        JsonDataPacketImpl jsonDataPacket = new JsonDataPacketImpl();
        SdpInputParams sdpInputParams = new SdpInputParams();
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        // Rows are wrapped in the collection type that SdpInputParams takes.
        listSelectedRows.addAll(listSelectedRowList);

        // The directory must exist before the export writes its packet file into it.
        String localPath = FileUtils.generateLocalPath();
        // 生成本地文件夹
        FileUtils.checkAndCreateDir(localPath);

        sdpInputParams.setSelectRows(listSelectedRows);
        sdpInputParams.setLocalPath(localPath);
        // 设置其他自定义参数
        sdpInputParams.setParam(reqMap);
        SdpOutputParams sdpOutputParams = jsonDataPacket.exportPacket(sdpInputParams);
        Map<String, Object> returnMap = new HashMap<>();
        // 导出失败
        if (!sdpOutputParams.isSuccess()) {
            returnMap.put("msg",sdpOutputParams.getErrorStr());
            returnMap.put("dev_msg",sdpOutputParams.getDevErrorStr());
            return returnMap;
        }
        //导出成功
        String filePath = sdpOutputParams.getExportFilePath();
        // Calling equals on the constant means a null fileType takes the byte-array branch instead
        // of throwing.
        if (FileTransferType.TempFile.getValue().equals(fileType)) {
            // 获取临时文件服务器上的下载路径
            String tempUrl = FileUtils.getTempUrlFormLocalFile(filePath,0);
            returnMap.put("code",0);
            returnMap.put("msg", ResManager.loadKDString("导出成功", "DataPacketDemoServiceImpl_0", "sys-ricc-platform"));
            returnMap.put("export_url",tempUrl);
        }else {
            // 存在路径，直接转字节流接口
            try(
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    FileInputStream fileInputStream = new FileInputStream(filePath)
            ) {

                // The whole file is copied into memory; try-with-resources closes both streams
                // even if copying fails.
                FileUtils.inputStreamToOutputStream(fileInputStream,byteArrayOutputStream);
                returnMap.put("code",0);
                returnMap.put("msg", ResManager.loadKDString("导出成功", "DataPacketDemoServiceImpl_0", "sys-ricc-platform"));
                returnMap.put("byte_arr",byteArrayOutputStream.toByteArray());
            } catch (IOException e) {
                logger.error(e);
                // After a read failure, code 1 is set, but file_name below is still added.
                returnMap.put("code",1);
                returnMap.put("msg",String.format(ResManager.loadKDString("导出失败，%s", "DataPacketDemoServiceImpl_1", "sys-ricc-platform"), e.getMessage()));
                returnMap.put("dev_msg", CommonUtil.getExceptionDetailInfo(e));
            }
        }
        // The name depends only on the current millisecond count, as in <millis>_micro.json, not
        // on the exported file's path.
        returnMap.put("file_name",System.currentTimeMillis() + "_micro.json");
        return returnMap;
    }

    @Override
    public Map<String, Object> importPacket(Map<String, Object> reqMap) {
        String fileType = (String) reqMap.get("file_transfer_type");
        SdpInputParams sdpInputParams = new SdpInputParams();
        // A shallow copy is stored as the parameters, so the caller's map is not the one held by
        // sdpInputParams.
        Map<String, Object> resmap = new HashMap<>(reqMap);
        String fileUrl = (String) reqMap.get("import_url");
        sdpInputParams.setParam(resmap);
        JsonDataPacketImpl jsonDataPacket = new JsonDataPacketImpl();
        // The batch methods below fill this object in rather than returning one.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        Map<String, Object> returnMap = new HashMap<>();
        String resStr;
        JSONObject datamap = null;
        InputStream inputStream = null;
        try {
            // 获取包文件输入流
            if (FileTransferType.TempFile.getValue().equals(fileType)) {
                TempFileCacheDownloadable.Content cacheContentFromTempUrl = FileUtils.getCacheContentFromTempUrl(fileUrl);
                inputStream = cacheContentFromTempUrl.getInputStream();
            } else {
                // If byte_arr is absent, constructing the stream throws a NullPointerException,
                // which the outer catch turns into code 1.
                byte[] byte_arr = (byte[]) reqMap.get("byte_arr");
                inputStream = new ByteArrayInputStream(byte_arr);
            }

            // 直接转换成JSONObject
            try {
                resStr = FileUtils.inputStreamToString(inputStream);
                datamap = JSON.parseObject(resStr);
            } catch (JSONException e) {
                logger.error(e);
                returnMap.put("msg",String.format(ResManager.loadKDString("子包数据转换json失败，原因：%s", "DataPacketDemoServiceImpl_2", "sys-ricc-platform"),e.getMessage()));
                returnMap.put("dev_msg", CommonUtil.getExceptionDetailInfo(e));
                returnMap.put("code",1);
                return returnMap;
            }finally {
                // The stream is closed whether parsing succeeded or not; a failed close is only
                // logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        logger.error(e1);
                    }
                }
            }
            // This handles parsing that produced no object.
            if (datamap == null) {
                returnMap.put("msg", ResManager.loadKDString("获取文件数据失败！", "DataPacketDemoServiceImpl_3", "sys-ricc-platform"));
                returnMap.put("code",1);
                return returnMap;
            }
            // keySet is a live view of the JSONObject, so removing entityType below also drops it
            // from idSet; keys {entityType, a, b} leave idSet as {a, b}.
            Set<String> idSet = datamap.keySet();

            String entryentity = null;
            // The key must exist and also hold a non-null value.
            if (datamap.containsKey("entityType") && datamap.get("entityType") != null) {
                entryentity = String.valueOf(datamap.remove("entityType"));

                Object synmode = sdpInputParams.getParam().get("synmode");
                String keyfields = (String)sdpInputParams.getParam().get("keyfields");
                // Without explicit key fields, records are matched by id.
                if(StringUtils.isBlank(keyfields)){
                    keyfields="id";
                }
                // String.valueOf accepts non-String values. Only the exact text RollbackOnError
                // selects rollback mode; any other or absent value uses resume mode.
                if (synmode != null && "RollbackOnError".equals(String.valueOf(synmode))) {
                    jsonDataPacket.synOnBatchRollbackMode(sdpOutputParams, datamap, entryentity, idSet,keyfields, JsonDataPacketImpl.BatchSaveType.SAVE_OPERATE);
                } else {
                    jsonDataPacket.synOnBatchResumeMode(sdpOutputParams, datamap, entryentity, idSet,keyfields, JsonDataPacketImpl.BatchSaveType.SAVE_OPERATE);
                }

                // Success means the accumulated error text is empty.
                sdpOutputParams.setSuccess(sdpOutputParams.getError().length() <= 0);
                //理论上围绕导入数据的代码最后的结果都该是以下代码结尾，前序代码可按需编写
                returnMap.put("msg",sdpOutputParams.getError());
                returnMap.put("dev_msg",sdpOutputParams.getDevError());
                // The code is 0 when there is no error text and 1 otherwise.
                returnMap.put("code",sdpOutputParams.getError().length()<=0?0:1);
            } else {
                returnMap.put("msg", ResManager.loadKDString("没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏", "DataPacketDemoServiceImpl_4", "sys-ricc-platform"));
                returnMap.put("code",1);
                return returnMap;
            }

        } catch (Exception e) {
            // Any exception from reading, downloading or saving ends here with code 1 and the
            // exception detail.
            logger.error(e);
            returnMap.put("msg",e.getMessage());
            returnMap.put("dev_msg",CommonUtil.getExceptionDetailInfo(e));
            returnMap.put("code",1);
            return returnMap;
        }

        //导入根据自身需求进行返回提示处理
        // 导入失败
        if (!sdpOutputParams.isSuccess()) {
            returnMap.put("msg",sdpOutputParams.getErrorStr());
            returnMap.put("dev_msg",sdpOutputParams.getDevErrorStr());
            returnMap.put("code",1);
            return returnMap;
        }
        // On success the map holds code 0, the empty error as msg, and dev_msg.
        return returnMap;
    }

}
