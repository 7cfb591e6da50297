/*
 * Serves an open API endpoint that returns this data center's own data for comparison, choosing
 * one of three handlers from the bizType parameter. The biz handler loads one record by id or by a
 * named field and returns it serialized. The meta handler returns runtime metadata for a form
 * number. The batch handler loads records by a serialized filter, builds a composite key for each
 * record and returns only the records whose key the caller listed, grouped by that key. The biz
 * and batch handlers check query permission on the entity before reading, and failures come back
 * as CustomApiResult.fail with a code and a localized message.
 */
package kd.sys.ricc.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.business.metadata.compare.MetaDataCompareHelper;
import kd.sys.ricc.business.metadata.compare.RuntimeMetaInfo;
import kd.sys.ricc.common.util.CompareDataUtil;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;

@ApiController(value = "ricc", desc = "riccWeb")
@ApiMapping("openApi/dataCompare")
public class RiccDataCompareApi {

    private static final Log logger = LogFactory.getLog(RiccDataCompareApi.class);
    /**
     * Value of idtype that makes bizDataCompare filter on the id column; any other value,
     * including a missing one, filters on the field named by uniquekeytype.
     */
    private static final String ID_TYPE_LONG = "0";
    private static final String ID_TYPE_STRING = "1";

    /**
     * 获取目标数据中心的数据
     * @param params
     * @return
     */
    @ApiPostMapping(value = "/getTargetData", desc = "获取目标数据中心的数据")
    public CustomApiResult<Object> getTargetData(@ApiRequestBody("需要的参数") Map<String, Object> params){
        logger.info("目标数据中心接口调用成功，数据处理中...");
        // The literal is on the left of each equals, so a missing bizType falls through to the
        // failure result instead of throwing.
        String type = (String) params.get("bizType");
        if ("biz".equals(type)) {
            return bizDataCompare(params);
        } else if("meta".equals(type)){
            return metaDataCompare(params);
        } else if ("batchdatacompare".equals(type)){
            return batchDataCompareGetData(params);
        }
        // The unmatched type is formatted into the message, so a missing bizType appears as
        // "null".
        String errorMsg = String.format(ResManager.loadKDString("参数类型异常，找不到类型为【%s】数据对比实现方法。",
                "RiccDataCompareApi_0", "sys-ricc-platform"), type);
        logger.info("kd.sys.ricc.api.RiccDataCompareApi.getTargetData:"+errorMsg);
        return CustomApiResult.fail("500", errorMsg);
    }

    /**
     * 业务数据对比
     * @param params
     * @return
     */
    private CustomApiResult<Object> bizDataCompare(Map<String, Object> params) {
        String idType = (String) params.get("idtype");
        String paramName = params.get("uniquekeytype").toString();
        String paramValue = (String) params.get("uniquekeyvalue");

        // The key name and key value are both bounded (25 and 1000 characters) before any query is
        // built; an empty or over-long one fails with ParamError.
        if (StringUtils.isEmpty(paramName) || paramName.length()>25) {
            logger.error("参数异常，参数名" + paramName + "为空或长度超过限制。");
            String errorMsg = ResManager.loadKDString("参数异常，参数名为空或长度超过限制", "RiccDataCompareApi_6",
                    "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }

        if (StringUtils.isEmpty(paramValue) || paramValue.length()>1000) {
            logger.error("参数异常，参数值" + paramValue + "为空或者长度超过限制错误。");
            String errorMsg = ResManager.loadKDString("参数异常，参数值，为空或者长度超过限制错误", "RiccDataCompareApi_7",
                    "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }

        QFilter qFilter;

        // With idtype "0" the value must parse as a long, e.g. "1024" gives the filter id = 1024L
        // and paramName is ignored; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        if (ID_TYPE_LONG.equals(idType)) {
            qFilter = new QFilter("id", "=", Long.valueOf(paramValue));
        } else {
            qFilter = new QFilter(paramName, "=", paramValue);
        }
        String entityNumber = params.get("billNumber").toString();
        // Permission is checked against billNumber before loading, so no record is read for a user
        // without query rights on that entity.
        boolean hasQueryPer = PermissionUtil.checkPagePermission(entityNumber, "47150e89000000ac");
        if (!hasQueryPer) {
            String errorMsg = ResManager.loadKDString("执行对比失败，目标数据中心用户没有当前配置项的查询权限，无法执行对比。",
                    "RiccDataCompareApi_5", "sys-ricc-platform");
            logger.info("kd.sys.ricc.api.RiccDataCompareApi.bizDataCompare"+errorMsg);
            return CustomApiResult.fail("NoQueryPerm", errorMsg);
        }
        // loadSingle yields at most one record; when none matches, the result stays null and
        // success is still returned, so the caller gets a successful empty payload.
        DynamicObject targetData = BusinessDataServiceHelper.loadSingle(entityNumber, qFilter.toArray());
        String result = null;
        if (targetData != null) {
            DynamicObjectType dtType = EntityMetadataCache.getDataEntityType(entityNumber);
            // The record is wrapped in a one-element array and serialized against the entity's
            // data entity type.
            result = DynamicObjectSerializeUtil.serialize(new Object[]{targetData}, dtType);
        } else {
            logger.info(String.format(
                    "目标数据中心中的实体类型:%1$s中找不到%2$s为%3$s的数据，请检查后重新填写",
                    entityNumber, paramName, paramValue));
        }
        return CustomApiResult.success(result);
    }

    /**
     * 元数据对比
     * @param params
     * @return
     */
    private CustomApiResult<Object> metaDataCompare(Map<String, Object> params) {
        String number = (String) params.get("number");
        // The RuntimeMetaInfo object itself becomes the payload; a null lookup becomes a 404
        // failure.
        RuntimeMetaInfo runtimeMetaInfo = MetaDataCompareHelper.getRuntimeMetaInfoByNumber(number);
        if (runtimeMetaInfo == null) {
            String errorMsg = String.format(ResManager.loadKDString("找不到编码为%s的元数据信息。",
                    "RiccDataCompareApi_1", "sys-ricc-platform"), number);
            logger.info("kd.sys.ricc.api.RiccDataCompareApi.metaDataCompare"+errorMsg);
            return CustomApiResult.fail("404", errorMsg);
        }
        logger.info(String.format("成功找到编码为%s的元数据信息，结果返回中。", number));
        return CustomApiResult.success(runtimeMetaInfo);
    }

    /**
     * 批量对比接口
     * 获取目标库源表中过滤部分数据后获取所需要的比较字段的数据到当前库中进行对比
     * @param params
     * @return
     */
    private CustomApiResult<Object> batchDataCompareGetData(Map<String, Object> params) {
        // The filter arrives as a QFilter serialized string; a blank string leaves tarFilter null
        // and the request is rejected, so this handler never loads a whole table unfiltered.
        String qFilter = (String) params.get("qFilter");
        QFilter[] tarFilter = null;
        if (!StringUtils.isBlank(qFilter)) {
            tarFilter = new QFilter[]{QFilter.fromSerializedString(qFilter)};
        }
        if (tarFilter == null) {
            logger.error("参数异常，过滤条件为空。" + qFilter);
            String errorMsg = ResManager.loadKDString("参数异常，过滤条件为空", "RiccDataCompareApi_3",
                    "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }
        String entityNumber = (String) params.get("entitynumber");
        JSONArray compareDataKeys = (JSONArray) params.get("compareDataKeys");
        JSONArray keyFieldsSet = (JSONArray) params.get("keyFieldsSet");
        // Confirms the entity number exists in bos_formmeta before the permission check, so an
        // unknown number gives FormNotFound rather than NoQueryPerm.
        DynamicObject runtimeMetaInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
                new QFilter[]{new QFilter("number", "=", entityNumber)});
        if (runtimeMetaInfo == null) {
            String errorMsg = String.format(ResManager.loadKDString("找不到编码为%s的元数据。",
                    "RiccDataCompareApi_2", "sys-ricc-platform"), entityNumber);
            logger.info("kd.sys.ricc.api.RiccDataCompareApi.batchDataCompare"+errorMsg);
            return CustomApiResult.fail("FormNotFound", errorMsg);
        }
        boolean hasQueryPer = PermissionUtil.checkPagePermission(entityNumber, "47150e89000000ac");
        if (!hasQueryPer) {
            String errorMsg = String.format(ResManager.loadKDString("执行对比失败，目标数据中心用户没有当前配置项的查询权限，无法执行对比。",
                    "RiccDataCompareApi_5", "sys-ricc-platform"), entityNumber);
            logger.info("kd.sys.ricc.api.RiccDataCompareApi.batchDataCompare"+errorMsg);
            return CustomApiResult.fail("NoQueryPerm", errorMsg);
        }
        String result = null;
        // Loads every matching record through the cache into a map keyed by primary key, of which
        // only the values are used; an empty map leaves result null, still returned as success.
        Map<Object, DynamicObject> targetDataMap = BusinessDataServiceHelper
                .loadFromCache(entityNumber, tarFilter);
        if (!targetDataMap.isEmpty()) {
            Collection<DynamicObject> tarValues = targetDataMap.values();
            MainEntityType dtType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, List<Map<String, Object>>> fieldKeyValueMap = getNecessaryData(keyFieldsSet, tarValues, dtType,
                    compareDataKeys);
            // Date values in the grouped maps are written with the yyyy-MM-dd HH:mm:ss.SSS
            // pattern, keeping milliseconds.
            result = JSON.toJSONStringWithDateFormat(fieldKeyValueMap,
                    "yyyy-MM-dd HH:mm:ss.SSS", new SerializerFeature[0]);
        }
        return CustomApiResult.success(result);
    }

    /**
     * 获取所需要的比较字段的数据到当前库中进行对比
     * @param keyFieldsSet
     * @param targetData
     * @param entityType
     * @param compareDataKeys
     * @return
     */
    private Map<String, List<Map<String, Object>>> getNecessaryData(JSONArray keyFieldsSet,
                                                                  Collection<DynamicObject> targetData, MainEntityType entityType, JSONArray compareDataKeys) {

        // 以对比键字段：结果map
        Map<String, List<Map<String, Object>>> keyFieldsValueToMap = new HashMap<>(4);
        // 以对比键字段：目标库的比较键Key
        for (DynamicObject tarDataDyo : targetData) {
            // Builds the record's composite key by joining its key field values in keyFieldsSet
            // order with "$$$", e.g. fields [number, name] holding A01 and Bolt give "A01$$$Bolt".
            StringBuilder tarKey = new StringBuilder();
            for (Object key : keyFieldsSet) {
                String keyStr = (String)key;
                IDataEntityProperty property = entityType.getProperties().get(keyStr);
                // 因为user、enterprise、department类型继承于BasedataProp
                if (property instanceof BasedataProp) {
                    // Basedata references contribute the referenced record's number, not its id.
                    tarKey.append(tarDataDyo.getDynamicObject(keyStr).get("number")).append("$$$");
                } else if (property instanceof MuliLangTextProp) {
                    // Multilingual text contributes only its zh_CN value, so records that differ
                    // only in other languages produce the same key.
                    tarKey.append(((Map)tarDataDyo.get(keyStr)).get("zh_CN")).append("$$$");
                } else {
                    tarKey.append(tarDataDyo.getString(keyStr)).append("$$$");
                }
            }
            // Removes the trailing "$$$" left by the last field, because the key must equal a
            // compareDataKeys entry exactly.
            tarKey.delete(tarKey.length() - 3, tarKey.length());

            // Gives object2Map the set of properties to copy into the returned map for this
            // record.
            Map<String, Object> requiresPropMap = CompareDataUtil
                    .getCompareRequiresPropMap(entityType.getProperties());
            // Records whose key the caller did not list are dropped, so the response holds only
            // the keys that were asked for.
            if (compareDataKeys.contains(tarKey.toString())) {
                Map<String, Object> result = DynamicObjectUtil.object2Map(tarDataDyo, requiresPropMap);
                // Several records can share one key; they are added to one list under that key
                // rather than overwriting each other.
                getKeyFieldsValueToMap(tarKey.toString(), result, keyFieldsValueToMap);
            }
        }
        return keyFieldsValueToMap;
    }

    /**
     * Adds results to the list stored under key, creating the list on first use, so records
     * sharing a key keep their load order.
     */
    private void getKeyFieldsValueToMap(String key, Map<String, Object> results,
                                        Map<String, List<Map<String, Object>>> fieldKeyValueMap) {
        List<Map<String, Object>> dyoList = fieldKeyValueMap.get(key);
        if (dyoList != null) {
            dyoList.add(results);
        } else {
            List<Map<String, Object>> compareDataList = new ArrayList<>(2);
            compareDataList.add(results);
            fieldKeyValueMap.put(key, compareDataList);
        }
    }
}
