/*
 * Exports the bill parameters of the selected forms into one JSON file and imports such a file
 * back. exportPacket reads each selected row's parameter, serializes it, and collects {formId,
 * data} maps. It reports progress after each row, writes the list to a timestamped file under the
 * local path, and returns that path with a tab-separated summary from writeSelectedInfo.
 * importPacket reads the same list format from the attachment file service and checks permission
 * once. It then passes each entry through isRightParam before saving it, and derives overall
 * success from the saved count. The FORM_ID key and the literal "data" key form the file format
 * both directions depend on.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterUtils;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 单据参数的导出导入功能
 *
 */
public class BillParameterImpl implements ISubDataPacket {

    private static final Log logger = LogFactory.getLog(BillParameterImpl.class);

    /**
     * Map key holding the form id in every exported entry; importPacket and isRightParam read the
     * same key, so changing it breaks files already exported.
     */
    private static final String FORM_ID = "formId";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        // 进度条相关变量
        int total = selectRows.size();
        // 初始化的进度
        int complete = 0;
        // Each entry is a two-key map (form id and serialized parameter); the JSON list of these
        // maps is exactly what importPacket parses back.
        List<Map<String, String>> parameterList = new ArrayList<>();
        for (ListSelectedRow selectRow : selectRows) {
            // The selected row's primary key is used directly as the form id whose bill parameter
            // is read.
            String formId = (String) selectRow.getPrimaryKeyValue();
            DynamicObject billParameter = ParameterReader.getBillParameter(formId);
            // 创建序列化器
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(billParameter.getDynamicObjectType());
            // Non-database properties and values still at their defaults are serialized too, so
            // the exported JSON carries every field of the parameter.
            binder.setOnlyDbProperty(false);
            binder.setSerializeDefaultValue(true);
            DcJsonSerializer jSer = new DcJsonSerializer(binder);
            String billParameterJsonString = jSer.serializeToString(billParameter, null);
            Map<String, String> billDataMap = new HashMap<>(2);
            billDataMap.put(FORM_ID, formId);
            billDataMap.put("data", billParameterJsonString);
            parameterList.add(billDataMap);
            complete++;
            // Progress is pushed after every row, e.g. with 3 rows the feedback goes 1/3, 2/3,
            // 3/3.
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, complete);
        }
        String parameterListStr = JSON.toJSONString(parameterList);
        // The file name is the current time in milliseconds plus ".json", placed directly in the
        // caller's local path.
        String filename = System.currentTimeMillis() + ".json";
        String fullFilePath = sdpInputParams.getLocalPath() + File.separator + filename;
        logger.info("单据参数导出数据,本地文件地址：" + fullFilePath);
        try {
            logger.info("单据参数导出数据,写入文件大小：" + parameterList.size());
            FileUtils.writeStr2File(fullFilePath, parameterListStr);
        } catch (Exception e) {
            logger.error("BillParameterImpl.exportPacket 单据参数写入文件出错。", e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(ResManager.loadKDString("单据参数写入文件出错 %1$s", "BillParameterImpl_0", "sys-ricc-business"), e.getMessage()), e);
            return sdpOutputParams;
        }
        sdpOutputParams.setExportFilePath(fullFilePath);
        sdpOutputParams.setSuccess(true);
        // The summary is built only after the file was written successfully.
        String subData = writeSelectedInfo(selectRows);
        sdpOutputParams.setSelectedInfo(subData);
        return sdpOutputParams;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        Map<String, Object> param = sdpInputParams.getParam();
        // The caller must supply "fileUrl" and "guideInfo"; the guide's name is used for the
        // permission check and error messages.
        String fileUrl = (String) param.get("fileUrl");
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String entityName = guide.getString("name");
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        List<Map<String, String>> parameterList;
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The stream is closed by try-with-resources; only IOException is turned into a failed
        // result here.
        try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
            String resStr = FileUtils.inputStreamToString(inputStream);
            parameterList = JSON.parseObject(resStr, new TypeReference<List<Map<String, String>>>() {
            });
        } catch (IOException e) {
            logger.error("导入单据参数读取文件数据异常", e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), entityName), e);
            return sdpOutputParams;
        }
        // Permission is checked once, after the file has been read and before anything is saved;
        // without it the method returns with nothing written.
        boolean hashPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), "cts",
            "bos_billparamset", entityName, sdpOutputParams, "47150e89000000ac", "4715a0df000000ac");
        if (!hashPermissions) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        int successCount = 0;
        int total = parameterList.size();
        for (Map<String, String> parameterMap : parameterList) {
            // isRightParam has already appended the reason for an invalid entry, so it is simply
            // skipped and not counted as a success.
            if (!isRightParam(parameterMap, sdpOutputParams)) {
                continue;
            }
            String formId = parameterMap.get(FORM_ID);
            String data = parameterMap.get("data");
            try {
                ParameterWriter.saveBillParameter(formId, data);
                successCount++;
            } catch (Exception e) {
                String errTpl = ResManager.loadKDString("保存表单id为%1$s的数据发生错误 %2$s", "BillParameterImpl_9", "sys-ricc-business");
                sdpOutputParams.append(String.format(errTpl, formId, e.getMessage()), e);
            }
        }
        // With 5 entries and 3 saved, the partial-failure summary "总数：5,成功数：3" is inserted before
        // the per-entry errors; with 0 saved the all-failed summary is used instead. An empty list
        // gives 0 == 0 and counts as success.
        if (successCount == total) {
            sdpOutputParams.setSuccess(true);
        } else if (successCount > 0) {
            sdpOutputParams.getError().insert(0,
                String.format(ResManager.loadKDString("存在导入不成功的单据参数，总数：%1$s,成功数：%2$s %n", "BillParameterImpl_1", "sys-ricc-business"),
                    total, successCount));
            sdpOutputParams.setSuccess(false);
        } else {
            sdpOutputParams.getError().insert(0, String
                .format(ResManager.loadKDString("单据参数导入全部不成功，总数：%s %n", "BillParameterImpl_2", "sys-ricc-business"), total));
            sdpOutputParams.setSuccess(false);
        }
        Map<String, Object> params = new HashMap<>(2);
        params.put("successCount", successCount);
        // failedCount includes entries skipped by validation as well as those whose save threw.
        params.put("failedCount", total - successCount);
        sdpOutputParams.setParam(params);
        return sdpOutputParams;
    }

    /**
     * Builds a header line, then one tab-separated line per selected row, numbered from 1, with
     * its primary key and name.
     */
    private String writeSelectedInfo(ListSelectedRowCollection selectRows) {
        StringBuilder selectedInfo =
            new StringBuilder(ResManager.loadKDString("序号 \t 单据参数表单 \t 单据参数名称\n", "BillParameterImpl_3", "sys-ricc-business"));
        int num = 1;
        for (ListSelectedRow selectRow : selectRows) {
            selectedInfo.append(
                String.format("%1$s\t\t%2$s\t\t%3$s %n", num, selectRow.getPrimaryKeyValue(), selectRow.getName()));
            num++;
        }
        return selectedInfo.toString();
    }

    /**
     * Checks run in order: form id present, metadata loadable, entity is a bill type, a bill
     * parameter form is configured, data present, the data's recorded type matches, data
     * deserializes. Only the first failing check appends its message and returns false.
     */
    private boolean isRightParam(Map<String, String> parameterMap, SdpOutputParams sdpOutputParams) {
        String formId = parameterMap.get(FORM_ID);
        if (StringUtils.isBlank(formId)) {
            String errTpl = ResManager.loadKDString("无法获取单据参数表单信息，表单id为空", "BillParameterImpl_4", "sys-ricc-business");
            sdpOutputParams.append(errTpl);
            return false;
        }
        MainEntityType entityType = null;
        try {
            entityType = EntityMetadataCache.getDataEntityType(formId);
        } catch (Exception e) {
            logger.error(e);
            String errTpl = ResManager.loadKDString("%1$s的表单元数据不存在", "BillParameterImpl_8", "sys-ricc-business");
            sdpOutputParams.append(String.format(errTpl, formId), e);
            return false;
        }
        // The display name is read before the type check so every later message can show it
        // alongside the form id.
        String displayName = entityType.getDisplayName().getLocaleValue();
        if (!(entityType instanceof BillEntityType)) {
            String errTpl = ResManager.loadKDString("%1$s(%2$s)不是单据实体类型", "BillParameterImpl_5", "sys-ricc-business");
            sdpOutputParams.append(String.format(errTpl, displayName, formId));
            return false;
        }
        // The configured bill parameter form identifier is both the expected "_Type_" value and
        // the target type for trial deserialization.
        String billParameter = ((BillEntityType) entityType).getBillParameter();
        if (StringUtils.isBlank(billParameter)) {
            String errTpl = ResManager.loadKDString("%1$s(%2$s)没有配置单据参数", "BillParameterImpl_6", "sys-ricc-business");
            sdpOutputParams.append(String.format(errTpl, displayName, formId));
            return false;
        }
        String data = parameterMap.get("data");
        if (StringUtils.isBlank(data)) {
            String errTpl = ResManager.loadKDString("%1$s(%2$s)配置的单据参数数据为空", "BillParameterImpl_7", "sys-ricc-business");
            sdpOutputParams.append(String.format(errTpl, displayName, formId));
            return false;
        }
        Map<String, Object> map = SerializationUtils.fromJsonString(data, Map.class);
        // Data exported from a different parameter form carries another "_Type_" and is rejected,
        // as is data that does not parse to a map.
        if (map == null || !StringUtils.equals((String) map.get("_Type_"), billParameter)) {
            logger.warn(String.format("formId不等于序列化type对应的值，则代表不同数据，直接返回空包，formId=%s, map=%s", formId, map));
            String errTpl = ResManager.loadKDString("%1$s(%2$s)单据参数数据解析异常，数据记录的类型和当前表单不匹配，请确认数据是否正确",
                "BillParameterImpl_10", "sys-ricc-business");
            sdpOutputParams.append(String.format(errTpl, displayName, formId));
            return false;
        }
        try {
            // Trial deserialization only; the result is discarded and just whether it throws
            // decides validity.
            ParameterUtils.serializeToDataEntity(data, billParameter);
            return true;
        } catch (Exception e) {
            logger.error("单据参数data数据解析异常", e);
            String errTpl = ResManager.loadKDString("%1$s(%2$s)单据参数数据解析异常，请确认数据是否正确 %3$s", "BillParameterImpl_11", "sys-ricc-business");
            sdpOutputParams.append(String.format(errTpl, displayName, formId, e.getMessage()), e);
            return false;
        }
    }
}
