/*
 * Adds bill type parameters as a sub-entity of bill types inside the JSON data packet framework,
 * exporting them with each batch of bill types and saving them back on import. beforeImportPacket
 * runs the parent hook, then decides success by a permission check against the form named in the
 * guide info. getSubEntityList declares the single "billTypeParameter" sub-entity, which
 * getBatchSubContentMap fills per bill type. batchImportSave later unpacks that nested structure
 * and writes each parameter. Serialization uses the same settings as the bill parameter export.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

public class BillTypeImpl extends JsonSupportSubEntityImpl {

    private static final Log logger = LogFactory.getLog(BillTypeImpl.class);

    /**
     * Guide info must provide "page.number", "name" and "page.bizappid". The permission result
     * overwrites any success value the parent hook set.
     */
    @Override
    protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams) {
        super.beforeImportPacket(sdpInputParams, sdpOutputParams);
        Map<String, Object> param = sdpInputParams.getParam();
        DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
        String formId = guideInfo.getString("page.number");
        String entityName = guideInfo.getString("name");
        String appId = guideInfo.getString("page.bizappid");
        boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), appId, formId, entityName, sdpOutputParams,
            "47156aff000000ac", "4715a0df000000ac");
        sdpOutputParams.setSuccess(hasPermission);
    }

    @Override
    protected List<EntityMappingInfo> getSubEntityList() {
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>();
        EntityMappingInfo billTypeParameter = new EntityMappingInfo("billTypeParameter", null, null);
        entityMappingInfoList.add(billTypeParameter);
        return entityMappingInfoList;
    }

    @Override
    protected Map<String, Map<String, Object>> getBatchSubContentMap(DynamicObject[] batchData,
                                                                     Map<String, Object> batchContentMap,
                                                                     EntityMappingInfo entityMappingInfo) {
        // These are declared outside the loop so the catch block can report the form, id and
        // number of the bill type that failed.
        String formId = null;
        String billTypeNumber = null;
        long billTypeId = 0;
        Map<String, Map<String, Object>> mainIdAndSubContentMap = new HashMap<>(16);
        try {
            // For bill type id 42 on form F the result gets key "42" mapped to {"42" → {"F" →
            // json}}. Bill types whose form has no bill type parameter form, or whose parameter
            // lookup returns null, are left out.
            for (DynamicObject billType : batchData) {
                formId = billType.getString("billformid.id");
                billTypeNumber = billType.getString("number");
                billTypeId = billType.getLong("id");
                // The cast expects the bill type's form to be a bill entity; a failed cast or
                // lookup lands in the catch like any other error.
                BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
                String billTypePara = dt.getBillTypePara();
                if (StringUtils.isNotBlank(billTypePara)) {
                    DynamicObject billTypeParam =
                        (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, billTypePara, billTypeId);
                    if (billTypeParam != null) {
                        String jsonData = serializeToJsonData(billTypeParam);
                        Map<String, Object> jsonMap = new HashMap<>(1);
                        Map<String, Object> dataMap = new HashMap<>(1);
                        dataMap.put(formId, jsonData);
                        jsonMap.put(String.valueOf(billTypeId), dataMap);
                        mainIdAndSubContentMap.put(String.valueOf(billTypeId), jsonMap);
                    }
                }
            }
        } catch (Exception e) {
            String message = ResManager.loadKDString("获取单据类型参数失败,表单标识：%1$s，单据类型id：%2$s，单据类型编码：%3$s，报错原因:%4$s",
                "BillTypeImpl_0", "sys-ricc-business");
            String errorInfo = String.format(message, formId, billTypeId, billTypeNumber, e.getMessage());
            logger.error(errorInfo, e);
            throw new RiccBizException(errorInfo, e);
        }
        return mainIdAndSubContentMap;
    }

    /**
     * Each outer key is parsed as a bill type id and each inner entry maps a form id to serialized
     * JSON, matching what getBatchSubContentMap produced. The count grows by one per saved entry.
     * Nothing is caught here, so a failing save leaves the method by exception.
     */
    @Override
    protected int batchImportSave(String entityNumber, List<Object> mainIdList,
                                  Map<String, Object> subDataEntityMap, SdpOutputParams outputParams,
                                  String keyFields, JsonDataPacketImpl.BatchSaveType saveType) {
        int successCount = 0;
        Set<Map.Entry<String, Object>> subDataEntries = subDataEntityMap.entrySet();
        for (Map.Entry<String, Object> dataEntry : subDataEntries) {
            long billTypeId = Long.parseLong(dataEntry.getKey());
            Map<String, Object> jsonDataMap = (Map<String, Object>) dataEntry.getValue();
            Set<Map.Entry<String, Object>> jsonDataEntries = jsonDataMap.entrySet();
            for (Map.Entry<String, Object> jsonDataEntry : jsonDataEntries) {
                String formId = jsonDataEntry.getKey();
                String jsonData = (String) jsonDataEntry.getValue();
                ParameterWriter.saveBillTypeParameter(formId, billTypeId, jsonData);
                successCount++;
            }
        }
        return successCount;
    }

    /**
     * Includes non-database properties and default values, so the exported JSON holds every field
     * of the parameter.
     */
    private String serializeToJsonData(DynamicObject param) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(param.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        binder.setSerializeDefaultValue(true);
        DcJsonSerializer jSer = new DcJsonSerializer(binder);
        return jSer.serializeToString(param, null);
    }
}
