/*
 * Moves base-data control strategy records (entity bd_bddefctrlstrtgy) between systems as JSON
 * packets, together with a field-configuration sub-entity and a control-rule sub-entity,
 * bd_bdctrlstrtgy. Before import runs, the current user must be an administrator and must pass a
 * permission check. On export, control rules are found through base-data view records that match
 * each record's base data and control view. On import, each rule is checked against the orgs of
 * the control view and pointed at a base-data view record that is created or updated on this
 * system. After each batch, control caches keyed by the base-data entity number are refreshed.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.Propagation;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @description:基础数据管控策略单据的json数据包
 */
public class BdCtrlImpl extends JsonSupportSubEntityImpl {

    private static final Log logger = LogFactory.getLog(BdCtrlImpl.class);

    private static final String BD_DEF_CTRL_STRATEGY = "bd_bddefctrlstrtgy";
    private static final String BD_BASE_DATA_VIEW = "bd_basedataview";
    private static final String CTRL_VIEW_ID = "ctrlview_id";
    private static final String BASE_DATA_ID_ID = "basedataid_id";
    private static final String BASE_DATA_ID = "basedata_id";
    private static final String BD_CTRL_STRATEGY = "bd_bdctrlstrtgy";
    private static final String CTRL_VIEW = "ctrlview";


    /**
     * The field-config entry maps by basedataid_id and basedata_id. The control-rule entry has no
     * key mapping, so its export and import go through the overrides below, and it is saved with
     * BatchSaveType.SAVE.
     */
    @Override
    protected List<EntityMappingInfo> getSubEntityList() {
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>();
        entityMappingInfoList.add(new EntityMappingInfo("bd_ctrlstgyfieldcfg", BASE_DATA_ID_ID,
                BASE_DATA_ID, ",number,basedata_id"));
        entityMappingInfoList.add(new EntityMappingInfo(BD_CTRL_STRATEGY, null, null,
                ",basedataview_id,cu", JsonDataPacketImpl.BatchSaveType.SAVE));
        return entityMappingInfoList;
    }

    @Override
    protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams) {
        // The guideInfo DynamicObject in the input params is expected to be present, since the
        // form number, entity name and app id are read from it.
        super.beforeImportPacket(sdpInputParams, sdpOutputParams);
        Map<String, Object> param = sdpInputParams.getParam();
        DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
        String formId = guideInfo.getString("page.number");
        String entityName = guideInfo.getString("name");
        String appId = guideInfo.getString("page.bizappid");

        // A non-admin gets the message and success false and returns early, so checkPermissions
        // only runs for administrators. Its result then sets the final success flag.
        if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
            String permTips = ResManager.loadKDString("管理员才可以设置管控策略，请添加权限后再试\n", "BdCtrlImpl_1", "sys-ricc-business");
            sdpOutputParams.append(permTips);
            sdpOutputParams.setSuccess(false);
            return;
        }

        boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), appId, formId, entityName, sdpOutputParams, "47150e89000000ac");
        sdpOutputParams.setSuccess(hasPermission);
    }

    @Override
    protected String getEntityNumber(Map<String, Object> customParam) {
        return BD_DEF_CTRL_STRATEGY;
    }

    /**
     * Each main strategy record is imported in a batch of its own.
     */
    @Override
    protected int getImportBatchSize() {
        return 1;
    }

    @Override
    protected String getKeyFields() {
        // Main records are identified by basedataid_id, the base-data entity number, rather than
        // by their own id.
        return BASE_DATA_ID_ID;
    }

    @Override
    protected Propagation getImportTransactionType() {
        // REQUIRED joins an enclosing transaction if one exists, or else starts one, so the saves
        // in subEntityImport and newOrUpdateRelationView run in the same transaction.
        return Propagation.REQUIRED;
    }

    @Override
    protected Map<String, Map<String, Object>> getBatchSubContentMap(DynamicObject[] batchData, Map<String, Object> batchContentMap, EntityMappingInfo entityMappingInfo) {
        String entityNumber = entityMappingInfo.getEntityNumber();
        // Only the control-rule entity takes the custom path, because its rows are linked through
        // base-data view records and not by a direct key.
        if (BD_CTRL_STRATEGY.equals(entityNumber)) {
            return getControlStrategeDataMap(batchData);
        }
        return super.getBatchSubContentMap(batchData, batchContentMap, entityMappingInfo);
    }

    private Map<String, Map<String, Object>> getControlStrategeDataMap(DynamicObject[] batchData) {
        Map<String, List<Object>> viewRelationMainAndSubValueMap = getViewRelationMainAndSubValueMap(batchData);
        // This map is empty only when batchData is empty, because every main id gets a list even
        // when no view matches.
        if (viewRelationMainAndSubValueMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // Rules are fetched in one call, grouped by basedataview_id, and then regrouped under each
        // main id.
        Map<String, Object> batchSubDataMap = batchExportData(BD_CTRL_STRATEGY, "basedataview_id", viewRelationMainAndSubValueMap);
        return getMainIdAndSubDataMap("basedataview_id", viewRelationMainAndSubValueMap, batchSubDataMap);
    }

    /**
     * 获取视图关联表主表id和明细id的映射
     */
    private Map<String, List<Object>> getViewRelationMainAndSubValueMap(DynamicObject[] batchData) {
        // The base-data numbers and control-view ids are gathered into sets so that one query
        // covers the whole batch.
        Set<String> entitySet = Arrays.stream(batchData).map(item -> item.getString(BASE_DATA_ID_ID)).collect(Collectors.toSet());
        Set<Long> ctlViewSet = Arrays.stream(batchData).map(item -> item.getLong(CTRL_VIEW_ID)).collect(Collectors.toSet());
        // The IN filters match any combination of the two sets. For example, base data X with view
        // V2 is returned even if only record A has X with V1 and record B has Y with V2. The loop
        // below keeps only exact pairs.
        QFilter qFilter = new QFilter(BASE_DATA_ID, QCP.in, entitySet);
        qFilter.and(new QFilter(CTRL_VIEW, QCP.in, ctlViewSet));
        List<Object> baseDataViewIdList = QueryServiceHelper.queryPrimaryKeys(BD_BASE_DATA_VIEW, qFilter.toArray(), null, -1);
        DynamicObject[] viewRelationArr = BusinessDataServiceHelper.load(baseDataViewIdList.toArray(), EntityMetadataCache.getDataEntityType(BD_BASE_DATA_VIEW));

        // Worked example: A(X,V1) and B(X,V2), with views r1(X,V1) and r2(X,V2), give {A:[r1],
        // B:[r2]}.
        Map<String, List<Object>> subContentMap = new HashMap<>(batchData.length);
        for (DynamicObject data : batchData) {
            String id = data.getString("id");
            String baseDataId = data.getString(BASE_DATA_ID_ID);
            String ctrlViewId = data.getString(CTRL_VIEW_ID);

            List<Object> subDataList = new ArrayList<>(4);
            subContentMap.put(id, subDataList);
            for (DynamicObject dynamicObject : viewRelationArr) {
                Object relationId = dynamicObject.get("id");
                String relationBaseDataId = dynamicObject.getString(BASE_DATA_ID);
                String relationCtrlViewId = dynamicObject.getString(CTRL_VIEW_ID);
                // The pair is compared as strings: basedata_id against basedataid_id, and
                // ctrlview_id on both sides.
                if (baseDataId.equals(relationBaseDataId) && ctrlViewId.equals(relationCtrlViewId)) {
                    subDataList.add(relationId);
                }
            }
        }
        return subContentMap;
    }

    @Override
    protected void subEntityImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams, EntityMappingInfo subEntityInfo) {
        String entityNumber = subEntityInfo.getEntityNumber();
        if (!BD_CTRL_STRATEGY.equals(entityNumber)) {
            super.subEntityImport(idList, dataMap, outputParams, subEntityInfo);
            return;
        }
        String keyFields = subEntityInfo.getKeyFields();
        JsonDataPacketImpl.BatchSaveType batchSaveType = subEntityInfo.getBatchSaveType();

        //获取明细数据
        for (Object id : idList) {
            // Each id's packet entry holds "bd" references and "subData", and subData maps an
            // entity number to that entity's rows keyed by row id.
            Map<String, Object> allData = (Map<String, Object>) dataMap.get(id.toString());
            Map<String, Object> mainBdMap = (Map<String, Object>) allData.get("bd");
            Map<String, Object> subDataMap = (Map<String, Object>) allData.get("subData");
            if (subDataMap == null || subDataMap.isEmpty()) {
                continue;
            }
            Map<String, Object> entityDataMap = (Map<String, Object>) subDataMap.get(entityNumber);
            if (entityDataMap == null || entityDataMap.isEmpty()) {
                continue;
            }
            List<String> baseData = (List<String>) mainBdMap.get("basedataid");
            List<String> ctrlViewList = (List<String>) mainBdMap.get(CTRL_VIEW);
            // In the bd reference lists, index 3 is read as the number used for lookups. For
            // basedataview, index 2 is overwritten below with a local id.
            String baseDataNumber = baseData.get(3);
            String ctrlViewNumber = ctrlViewList.get(3);
            // The control view is found by number, because ids from the source system do not apply
            // here.
            DynamicObject ctrlView = BusinessDataServiceHelper.loadSingle("bos_org_viewschema", "id,name,number",
                    new QFilter("number", QCP.equals, ctrlViewNumber).toArray());
            //维护基础数据与主数据控制视图的关系
            DynamicObject baseView = newOrUpdateRelationView(ctrlView, baseDataNumber);

            //检查视图中是否包含了所有的组织，若没有则抛错
            List<String> viewOrgNumberList = getOrgByViewNumber(ctrlViewNumber);

            // Each rule's org (cu, index 3) must be one of the view's enabled, unfrozen orgs. The
            // first miss appends the message and throws, which stops the import for this id and
            // all the ids after it.
            for (Map.Entry<String, Object> ctrlRuleEntryData : entityDataMap.entrySet()) {
                Map<String, Object> entityAllData = (Map<String, Object>) ctrlRuleEntryData.getValue();
                Map<String, Object> entityBdMap = (Map<String, Object>) entityAllData.get("bd");
                List<String> cu = (List<String>) entityBdMap.get("cu");
                String orgNumber = cu.get(3);
                if (!viewOrgNumberList.contains(orgNumber)) {
                    String entityName = EntityMetadataCache.getDataEntityType(baseDataNumber).getDisplayName().getLocaleValue();
                    String msgTpl = String.format(
                            ResManager.loadKDString(
                                    "同步基础资料“%1$s”出错，主数据控制视图“%2$s”中不存在编码为“%3$s”的组织，"
                                            + "无法在基础数据管控策略控制规则新增该组织的控制规则，请先将该组织加入主数据控制视图中，再重新执行同步 %n",
                                    "BdCtrlImpl_0",
                                    "sys-ricc-business"), entityName,
                            ctrlView.getString("name"), orgNumber);
                    outputParams.append(msgTpl);
                    throw new RiccBizException(msgTpl);
                }
                List<String> baseDataView = (List<String>) entityBdMap.get("basedataview");
                // Both the bd reference and the data field basedataview_id are set to the local
                // view id, so that the saved rules point at the record from
                // newOrUpdateRelationView.
                baseDataView.set(2, baseView.getString("id"));
                Map<String, Object> ctrlDataMap = (Map<String, Object>) entityAllData.get("data");
                ctrlDataMap.put("basedataview_id", baseView.getString("id"));
            }
            // The rules are saved once per main id, after all of its rows have been rewritten.
            int successCount = batchImportSave(entityNumber, idList, entityDataMap, outputParams, keyFields, batchSaveType);
            logger.info("实体" + entityNumber + "成功数量：" + successCount);
        }

    }

    @Override
    protected void afterBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
        //更新缓存
        for (Object id : idList) {
            //更新基础资料管控插件的缓存
            JSONObject ctrlObj = dataMap.getJSONObject(id.toString());
            JSONObject ctrlData = ctrlObj.getJSONObject("data");
            // basedataid_id holds the base-data entity number, which is the key for all the cache
            // calls below.
            String entityNumber = ctrlData.getString(BASE_DATA_ID_ID);

            String plugin = ctrlData.getString("plugin");
            String type = BaseDataCtrlCacheMrg.getType4BaseDataCtrlPlugin();
            // A non-blank plugin is cached under the control-plugin type. A blank one clears that
            // cache entry, so a plugin that has been removed does not stay in the cache.
            if (StringUtils.isNotBlank(plugin)) {
                BaseDataCtrlCacheMrg.putCache(type, entityNumber, plugin);
            } else {
                BaseDataCtrlCacheMrg.clearCache(type, entityNumber);
            }
            // The whole local control cache is cleared, not only the entry for this entity.
            BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();

            // 清除创建组织能用范围的缓存
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityNumber);


        }
    }

    /**
     * Looks up a base-data view by the base-data number. If one exists it sets the new control
     * view on it, and if not it creates one. It saves the record and returns it so the caller can
     * read its id.
     */
    private DynamicObject newOrUpdateRelationView(DynamicObject ctrlView,
            String baseDataNumber) {
        DynamicObject baseView = BusinessDataServiceHelper.loadSingle(BD_BASE_DATA_VIEW, "basedata,ctrlview",
                new QFilter[]{new QFilter("basedata", QCP.equals, baseDataNumber)});
        if (baseView != null) {
            baseView.set(CTRL_VIEW, ctrlView);
        } else {
            baseView = BusinessDataServiceHelper.newDynamicObject(BD_BASE_DATA_VIEW);
            baseView.set("basedata", baseDataNumber);
            baseView.set(CTRL_VIEW, ctrlView);
        }
        SaveServiceHelper.save(new DynamicObject[]{baseView});
        return baseView;
    }

    private List<String> getOrgByViewNumber(String viewSchemaNumber) {
        // Only orgs that are enabled and not frozen count, so a frozen org in the view fails the
        // membership check in subEntityImport.
        QFilter viewFilter = new QFilter("view.number", QCP.equals, viewSchemaNumber);
        viewFilter = viewFilter.and(new QFilter("org.enable", QCP.equals, Boolean.TRUE));
        viewFilter = viewFilter.and(new QFilter("isfreeze", QCP.equals, Boolean.FALSE));
        DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org_structure",
                "org.number number", viewFilter.toArray());
        // The org numbers are returned as a List, and subEntityImport checks membership against it
        // with contains for each rule.
        return orgCollection.stream().map(org -> org.getString("number"))
                .collect(Collectors.toList());
    }

}
