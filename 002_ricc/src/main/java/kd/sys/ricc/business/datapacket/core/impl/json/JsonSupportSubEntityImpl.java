/*
 * Extends JSON export and import so that each main record carries the related records of the sub
 * entities listed by getSubEntityList. On export, afterBatchExport collects each main record's
 * link field values, also from its entry rows. It then loads all matching sub records of the batch
 * with one query per sub entity, splits them per main id and stores them under subData in that
 * record's content. On import, beforeBatchImport merges the subData of the batch's main records
 * per sub entity and saves them through batchImport before the main records. Sub entities are
 * processed in list order.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.util.StringUtils;

/**
 * json动态序列化方式子包，支持随主实体一起导出、导入关联的子实体数据
 * <p>
 * 每条主数据的json中带有 "subData" = {子实体标识: {子数据标识: {data, bd}}}。
 * 导入时子实体数据在每批主数据导入前先导入，因为主数据通常引用这些子实体。
 */
@SuppressWarnings("unchecked")
public abstract class JsonSupportSubEntityImpl extends JsonDataPacketImpl {

    private static final Log logger = LogFactory.getLog(JsonSupportSubEntityImpl.class);

    /**
     * 主数据json中存放子实体数据的键
     */
    protected static final String SUB_DATA = "subData";

    /**
     * 子实体未指定替换规则唯一值时按id匹配
     */
    private static final String DEFAULT_KEY_FIELDS = "id";

    /**
     * 随主实体一起传输的子实体
     *
     * @return 子实体映射信息
     */
    protected abstract List<EntityMappingInfo> getSubEntityList();

    /**
     * 导出一批主数据后，把每个子实体的数据挂到对应主数据的 subData 下
     */
    @Override
    protected void afterBatchExport(DynamicObject[] batchData, Map<String, Object> batchContentMap) {
        super.afterBatchExport(batchData, batchContentMap);
        // Each sub entity is queried separately, once per exported batch.
        for (EntityMappingInfo entityMappingInfo : getSubEntityList()) {
            Map<String, Map<String, Object>> mainIdAndSubContentMap = getBatchSubContentMap(batchData, batchContentMap, entityMappingInfo);
            for (Map.Entry<String, Map<String, Object>> entry : mainIdAndSubContentMap.entrySet()) {
                // batchContentMap is keyed by the main id as a string, the same form used as key
                // in getBatchSubContentMap.
                Map<String, Object> mainContent = (Map<String, Object>) batchContentMap.get(entry.getKey());
                // A main record with no sub data gets no entry, so subData holds only real content.
                if (mainContent == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                // One subData map per main record holds all sub entities, keyed by entity number.
                Map<String, Object> subData = (Map<String, Object>) mainContent.computeIfAbsent(SUB_DATA, key -> new HashMap<>(4));
                subData.put(entityMappingInfo.getEntityNumber(), entry.getValue());
            }
        }
    }

    /**
     * 获取一批主数据对应的子实体数据
     *
     * @param batchData         一批主数据
     * @param batchContentMap   这批主数据导出的内容，键为主数据id
     * @param entityMappingInfo 子实体映射信息
     * @return {主数据id: {子数据标识: 子数据内容}}
     */
    protected Map<String, Map<String, Object>> getBatchSubContentMap(DynamicObject[] batchData, Map<String, Object> batchContentMap,
                                                                     EntityMappingInfo entityMappingInfo) {
        String mainField = entityMappingInfo.getMainField();
        String subField = entityMappingInfo.getSubField();
        // Without both link fields there is no generic way to find the sub data; subclasses that
        // map such a sub entity override this method.
        if (StringUtils.isEmpty(mainField) || StringUtils.isEmpty(subField)) {
            return new HashMap<>(0);
        }
        // Values are collected per main record before any query, keyed by main id.
        Map<String, List<Object>> mainAndSubValueMap = new HashMap<>(batchData.length);
        for (DynamicObject data : batchData) {
            List<Object> values = new ArrayList<>(4);
            collectFieldValues(data, mainField, values);
            // The main id is stored as a string so it matches the keys of batchContentMap.
            mainAndSubValueMap.put(String.valueOf(data.getPkValue()), values);
        }
        Map<String, Object> batchSubDataMap = batchExportData(entityMappingInfo.getEntityNumber(), subField, mainAndSubValueMap);
        return getMainIdAndSubDataMap(subField, mainAndSubValueMap, batchSubDataMap);
    }

    /**
     * 按字段值批量导出子实体数据
     *
     * @param entityNumber       子实体标识
     * @param field              子实体上与主数据关联的字段
     * @param mainAndSubValueMap {主数据id: 关联字段的取值}
     * @return {子数据id: 子数据内容}
     */
    protected Map<String, Object> batchExportData(String entityNumber, String field, Map<String, List<Object>> mainAndSubValueMap) {
        // A set merges values shared by several main records, so each value is queried once.
        Set<Object> values = new LinkedHashSet<>();
        for (List<Object> oneMainValues : mainAndSubValueMap.values()) {
            values.addAll(oneMainValues);
        }
        // With no link values at all, no query runs and no main record gets sub data.
        if (values.isEmpty()) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter(field, QCP.in, values);
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityNumber, filter.toArray(), null, -1);
        if (pks.isEmpty()) {
            return new HashMap<>(0);
        }
        // The loaded records are turned into the sub id to content map that getMainIdAndSubDataMap
        // reads through each content's data entry.
        DynamicObject[] subData = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
        return getDataMap(subData, null, 0, 0);
    }

    /**
     * 按关联字段把子数据分配给主数据
     *
     * @param field              子实体上与主数据关联的字段
     * @param mainAndSubValueMap {主数据id: 关联字段的取值}
     * @param batchSubDataMap    {子数据id: 子数据内容}
     * @return {主数据id: {子数据id: 子数据内容}}
     */
    protected Map<String, Map<String, Object>> getMainIdAndSubDataMap(String field, Map<String, List<Object>> mainAndSubValueMap,
                                                                      Map<String, Object> batchSubDataMap) {
        Map<String, Map<String, Object>> mainIdAndSubDataMap = new HashMap<>(mainAndSubValueMap.size());
        Set<String> usedSubKeys = new HashSet<>(batchSubDataMap.size());
        for (Map.Entry<String, List<Object>> mainEntry : mainAndSubValueMap.entrySet()) {
            // Values are compared as strings on both sides, so a Long 100 on the main record
            // matches 100 read back from the sub record's data.
            Set<String> mainValues = new HashSet<>(mainEntry.getValue().size());
            for (Object value : mainEntry.getValue()) {
                mainValues.add(String.valueOf(value));
            }
            Map<String, Object> subContentMap = new LinkedHashMap<>(4);
            // Every sub record is checked against every main record, so the work grows with their
            // product.
            for (Map.Entry<String, Object> subEntry : batchSubDataMap.entrySet()) {
                Map<String, Object> subContent = (Map<String, Object>) subEntry.getValue();
                Map<String, Object> subDataMap = (Map<String, Object>) subContent.get("data");
                Object subValue = subDataMap == null ? null : subDataMap.get(field);
                // A sub record without data or without the link field is attached to no main
                // record.
                if (subValue == null || !mainValues.contains(String.valueOf(subValue))) {
                    continue;
                }
                // A sub record shared by several main records is copied for the later ones: the
                // JSON writer would otherwise turn the repeated object into a "$ref".
                if (usedSubKeys.add(subEntry.getKey())) {
                    subContentMap.put(subEntry.getKey(), subContent);
                } else {
                    subContentMap.put(subEntry.getKey(), JSON.parseObject(JSON.toJSONString(subContent)));
                }
            }
            // Each main id gets an entry, which is empty when nothing matched; afterBatchExport
            // skips the empty ones.
            mainIdAndSubDataMap.put(mainEntry.getKey(), subContentMap);
        }
        return mainIdAndSubDataMap;
    }

    /**
     * 每批主数据导入前先导入其子实体数据
     */
    @Override
    protected void beforeBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
        // The parent runs first; then each sub entity is saved in list order.
        super.beforeBatchImport(idList, dataMap, outputParams);
        for (EntityMappingInfo entityMappingInfo : getSubEntityList()) {
            subEntityImport(idList, dataMap, outputParams, entityMappingInfo);
        }
    }

    /**
     * 导入一批主数据所带的某个子实体的数据
     *
     * @param idList        这批主数据id
     * @param dataMap       包中的全部数据
     * @param outputParams  输出参数
     * @param subEntityInfo 子实体映射信息
     */
    protected void subEntityImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams, EntityMappingInfo subEntityInfo) {
        String entityNumber = subEntityInfo.getEntityNumber();
        Map<String, Object> entityDataMap = new LinkedHashMap<>(16);
        for (Object id : idList) {
            // Main ids missing from the packet data or carrying no subData add nothing.
            JSONObject allData = dataMap.getJSONObject(id.toString());
            JSONObject subData = allData == null ? null : allData.getJSONObject(SUB_DATA);
            if (subData == null) {
                continue;
            }
            JSONObject oneEntityData = subData.getJSONObject(entityNumber);
            if (oneEntityData != null) {
                // putAll merges by sub id, so a sub record exported under several main records is
                // imported once, with the later copy replacing the earlier.
                entityDataMap.putAll(oneEntityData);
            }
        }
        // With nothing to import, there is no save call and no log line for this sub entity.
        if (entityDataMap.isEmpty()) {
            return;
        }
        int successCount = batchImportSave(entityNumber, idList, entityDataMap, outputParams, subEntityInfo.getKeyFields(),
                subEntityInfo.getBatchSaveType());
        // The logged total counts distinct sub ids after merging, not the copies in the packet.
        logger.info(String.format("子实体%1$s共%2$s条数据，成功%3$s条", entityNumber, entityDataMap.size(), successCount));
    }

    /**
     * 保存子实体数据
     *
     * @param entityNumber     子实体标识
     * @param mainIdList       这批主数据id
     * @param subDataEntityMap {子数据id: {data, bd}}
     * @param outputParams     输出参数
     * @param keyFields        替换规则唯一值
     * @param saveType         保存方式
     * @return 保存成功的条数
     */
    protected int batchImportSave(String entityNumber, List<Object> mainIdList, Map<String, Object> subDataEntityMap,
                                  SdpOutputParams outputParams, String keyFields, BatchSaveType saveType) {
        // batchImport needs a JSONObject, so a plain map is wrapped in one.
        JSONObject subDataMap = subDataEntityMap instanceof JSONObject ? (JSONObject) subDataEntityMap : new JSONObject(subDataEntityMap);
        List<Object> subIds = new ArrayList<>(subDataEntityMap.size());
        for (String subId : subDataEntityMap.keySet()) {
            // Map keys are strings, so each is converted with JsonImportHelper.idCovert for the
            // sub entity before it is used as an id.
            subIds.add(JsonImportHelper.idCovert(entityNumber, subId));
        }
        return batchImport(entityNumber, subIds, subDataMap, outputParams, keyFields, saveType);
    }

    /**
     * 取对象及其分录（含子分录）上某字段的全部非空取值，基础资料取其主键
     */
    private void collectFieldValues(DynamicObject data, String field, List<Object> values) {
        // Searches the object and, recursively, the rows of every entry property, so a field of
        // that name in any entry or sub-entry row contributes.
        if (data.containsProperty(field)) {
            Object value = data.get(field);
            if (value instanceof DynamicObject) {
                // A referenced base data object contributes its primary key rather than the
                // object.
                value = ((DynamicObject) value).getPkValue();
            }
            // An id of 0 is how an empty reference is stored, so it links to nothing.
            if (StringUtils.isNotBlank(value) && !"0".equals(value.toString()) && !values.contains(value)) {
                // Blank values and duplicates are left out, and the list keeps the order in which
                // values were first found.
                values.add(value);
            }
        }
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : data.getDynamicObjectCollection(property)) {
                    collectFieldValues(row, field, values);
                }
            }
        }
    }

    /**
     * 子实体映射信息：子实体标识、主实体上的关联字段、子实体上的关联字段、替换规则唯一值及保存方式
     */
    public static class EntityMappingInfo {

        private final String entityNumber;

        /**
         * Field on the main entity or its entry rows whose values link to sub records. When it or
         * subField is empty, the generic lookup returns nothing.
         */
        private final String mainField;

        /**
         * Field on the sub entity that is queried with IN and compared, as a string, with the main
         * values.
         */
        private final String subField;

        /**
         * Passed to batchImport as the unique fields of the replace rule; it is id unless given.
         */
        private final String keyFields;

        private final BatchSaveType batchSaveType;

        /**
         * 按id匹配子数据，自动选择保存方式
         */
        public EntityMappingInfo(String entityNumber, String mainField, String subField) {
            // In this shortest form, sub records are matched by id and saved with
            // BatchSaveType.AUTO.
            this(entityNumber, mainField, subField, DEFAULT_KEY_FIELDS);
        }

        public EntityMappingInfo(String entityNumber, String mainField, String subField, String keyFields) {
            this(entityNumber, mainField, subField, keyFields, BatchSaveType.AUTO);
        }

        public EntityMappingInfo(String entityNumber, String mainField, String subField, String keyFields,
                                 BatchSaveType batchSaveType) {
            this.entityNumber = entityNumber;
            this.mainField = mainField;
            this.subField = subField;
            this.keyFields = keyFields;
            this.batchSaveType = batchSaveType;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getMainField() {
            return mainField;
        }

        public String getSubField() {
            return subField;
        }

        public String getKeyFields() {
            return keyFields;
        }

        public BatchSaveType getBatchSaveType() {
            return batchSaveType;
        }
    }
}
