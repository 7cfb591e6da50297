/*
 * Reads and caches the migration tool's system parameters: storage path, environment role,
 * bill-creator rule, packing limits and packet secret, mostly from the single parameter record
 * loaded by its fixed key. The permission checks build on the environment entry whose type matches
 * the configured role. That entry is turned into a flat map and cached as JSON under a
 * tenant-and-account key. The can…/get… helpers each read one item from that map, so after the
 * parameters are saved the cache must be cleared with cleanControlConfigCache or callers keep
 * seeing the old values. It also fills an environment entry collection from a bundled preset JSON
 * file and removes the preset database link inside a transaction.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BooleanProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sys.ricc.common.enums.BaseDataRightEnum;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.enums.ControlMode;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @Description: 系统参数工具类
 */
public class SysParaUtil {
    private static final Log log = LogFactory.getLog(SysParaUtil.class);

    /**
     * 参数名称：存储路径
     */
    private static final String SAVE_PATH_STR = "storagepath";

    /**
     * 参数名称：环境标识
     */
    private static final String ENVROLE = "envrole";
    /**
     * 默认的路径
     */
    private static final String DEFAULTPATH = "/ricc_datapacket/";

    /**
     * 迁移配置中心方案PK，单例
     */
    public static final long SCHEME_CONFIG_PK = 1384008697021203456L;
    /**
     * 预实施配置中心数据中心名称
     */
    public static final String PREINS_ISC_LINK_NUMBER = "ricc_ierp_link";
    /**
     * 预实施配置中心数据中心名称Id
     */
    public static final long PREINS_ISC_LINK_ID = 1437037436273191936L;


    /**
     * 获取预实施配置中心当前数据中心名称
     */
    public static String getPreIscSelfLinkName() {
        // The text is looked up by key SysParaUtil_0 in the sys-ricc-common resources, so the
        // Chinese literal is only the default.
        return ResManager.loadKDString("实施配置中心_当前数据中心", "SysParaUtil_0", "sys-ricc-common", new Object[0]);
    }


    /**
     * 环境类型字段
     */
    public static final String ENVTYPEINFO = "envtypeinfo";
    /**
     * 配置控制缓存key
     */
    public static final String CONTROLLED_CONFIG_KEY = "riccControlledConfigKey";
    /**
     * 预实施配置中心自身链接id
     */
    public static final long PREINS_ISC_SELFLINK_ID = 1533952130870752256L;
    /**
     * 环境管理分录
     */
    public static final String ENV_ENTRY = "enventry";
    /**
     * 预置管控模式JSON文件路径
     */
    public static final String PRE_CONTROL_TEXT_PATH = "/kd/sys/ricc/initconfig/preset_control_mode.json";

    /**
     * 参数配置
     */
    public static final long INIT_CONFIG_PK_ID = 1367275628033736704L;

    /**
     * 获取带存储路径
     *
     * @return 保存路径
     */
    public static String getSavePath() {
        // The upload prefix is always prepended, whether or not a storage path is configured.
        String prefix = FileUtils.getUploadPrefixPath();
        // No filter is given, so whichever parameter record the cache returns supplies the path.
        DynamicObject path = BusinessDataServiceHelper.loadSingleFromCache("ricc_initconfig", SAVE_PATH_STR, (QFilter[]) null);
        if (Objects.isNull(path)) {
            // Without a parameter record the folder falls back to the default, giving prefix +
            // "/ricc_datapacket/".
            return prefix + DEFAULTPATH;
        }
        String savePath = path.getString(SAVE_PATH_STR);
        // A trailing slash is added so callers can append file names directly; for example
        // "data/pkt" becomes prefix + "data/pkt/".
        if (!savePath.endsWith("/")) {
            savePath = savePath + "/";
        }
        return prefix + savePath;
    }

    /**
     * 获取环境标识
     *
     * @return 环境标识
     */
    public static String getenvRole() {
        // This is an uncached query with no filter, so it returns the role of the first parameter
        // row found, or null when there is none.
        DynamicObject envrole = QueryServiceHelper.queryOne("ricc_initconfig", ENVROLE, null);
        if (!Objects.isNull(envrole)) {
            return envrole.getString(ENVROLE);
        }
        return null;
    }

    /**
     * 单据创建操作覆盖规则
     */
    public static final String BILL_CREATOR_COVER = "billcreatorcover";

    /**
     * 获取单据创建人等创建信息的覆盖逻辑
     */
    public static String getBillCreateInfoCoverConfig() {
        DynamicObject initConfig = getInitConfig();
        if (initConfig == null) {
            // An unconfigured system is an error here rather than a null result, so callers never
            // get a default rule.
            throw new RiccBizException(ResManager.loadKDString("系统还没进行参数配置，请先到实施配置中心【基础设置】->【参数设置】进行参数配置。", "SysParaUtil_1", "sys-ricc-common", new Object[0]));
        }
        return initConfig.getString(BILL_CREATOR_COVER);
    }

    /**
     * 获取参数配置
     */
    public static DynamicObject getInitConfig() {
        // Loads by the fixed parameter key through the cache and returns null when that record is
        // absent; several methods below depend on this null to detect a missing configuration.
        return BusinessDataServiceHelper.loadSingleFromCache(INIT_CONFIG_PK_ID, "ricc_initconfig");
    }

    /**
     * 初始化配置是否完成
     *
     * @return true 是完成，否则为未完成
     */
    public static boolean isIscConfigOk() {
        // Only the status column of the single scheme record is queried.
        DynamicObject iscConfig = QueryServiceHelper.queryOne("ricc_schemeconfig",
                "init_status",
                new QFilter("id", QCP.equals, SCHEME_CONFIG_PK).toArray());
        if (iscConfig == null) {
            return false;
        }
        int initStatus = iscConfig.getInt("init_status");
        // Initialisation counts as finished only when the status is exactly 3; a missing record or
        // any other status gives false.
        return initStatus == 3;
    }

    /**
     * 获取迁移配置中心方案
     */
    public static DynamicObject getSchemeConfig() {
        return BusinessDataServiceHelper.loadSingleFromCache(SCHEME_CONFIG_PK, "ricc_schemeconfig");
    }

    /**
     * Removes the preset database link in one transaction and reports true, or false if any step
     * threw.
     */
    public static boolean iscLinkDelete() {
        // TX.required joins a surrounding transaction or opens one, so the detach and the delete
        // commit or roll back together.
        try (TXHandle txHandle = TX.required()) {
            try {
                DynamicObject iscSource = BusinessDataServiceHelper.loadSingleFromCache("isc_data_source",
                        new QFilter("dblink.id", QCP.equals, PREINS_ISC_LINK_ID).toArray());
                if (iscSource != null) {
                    // The data source that points at the link is detached first by setting its
                    // link to 0, so it no longer refers to the record being deleted.
                    iscSource.set("dblink", 0L);
                    SaveServiceHelper.save(new DynamicObject[]{iscSource});
                }
                // The link is matched by either its fixed id or its fixed number, so a copy
                // recreated under a new id is still removed.
                DeleteServiceHelper.delete("isc_database_link",
                        new QFilter("id", QCP.equals, PREINS_ISC_LINK_ID)
                                .or("number", QCP.equals, PREINS_ISC_LINK_NUMBER)
                                .toArray());
            } catch (Exception ex) {
                log.error("SysParaUtil.iscLinkDelete.error:" +
                        CommonUtil.getExceptionDetailInfo(ex));
                // The error is logged and the transaction is marked for rollback, which undoes the
                // detach as well; the false result is how callers learn of the failure.
                txHandle.markRollback();
                return false;
            }
        }
        return true;
    }

    /**
     * 获取预置控制下环境数据
     *
     * @param controlMode 控制模式
     */
    public static JSONArray getControlEntryPreData(String controlMode) {
        // An empty array is returned when the file cannot be read.
        JSONArray controlJsonArr = new JSONArray();
        String filePath = PRE_CONTROL_TEXT_PATH;
        StringBuilder preStrategyStr = new StringBuilder();
        String tempStr;
        // The preset file is read from the classpath as UTF-8 and its lines are joined without
        // separators, which is harmless for JSON.
        try (InputStream inputStream = SysParaUtil.class.getResourceAsStream(filePath);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            while ((tempStr = bufferedReader.readLine()) != null) {
                preStrategyStr.append(tempStr);
            }
        } catch (IOException e) {
            log.error("读取预置管控模式失败，请联系管理员。", e);
            return controlJsonArr;
        }

        // The JSON root holds one array per mode.
        JSONObject preStrategyObj = JSON.parseObject(preStrategyStr.toString());
        // Only an exact match with the weak mode selects "weak_control"; any other value,
        // including null, selects "strong_control". If the key is missing, fastjson returns null.
        if (ControlMode.WEAK_CONTROL.getMode().equals(controlMode)) {
            controlJsonArr = preStrategyObj.getJSONArray("weak_control");
        } else {
            controlJsonArr = preStrategyObj.getJSONArray("strong_control");
        }
        return controlJsonArr;
    }


    /**
     * 设置控制实体
     *
     * @param controlMode 控制模式
     * @param controlEnv  环境实体
     */
    public static void setControlEntry(ControlMode controlMode, DynamicObjectCollection controlEnv) {

        // Existing rows are discarded first, so the collection ends up holding only preset rows.
        controlEnv.clear();

        JSONArray controEntryPreData = getControlEntryPreData(controlMode.getMode());
        // A null array (missing key) and an empty array (failed read) are both treated as an error
        // rather than leaving the entry empty.
        if (controEntryPreData == null || controEntryPreData.isEmpty()) {
            throw new RiccBizException(ResManager.loadKDString("读取预置管控模式分录数据失败，请联系管理员。", "SysParaUtil_2", "sys-ricc-common", new Object[0]));
        }

        // Each preset object becomes one new row. Its "seq" is 1-based and is then used as a
        // position: the row is stored at index seq-1, so seq 1 lands at index 0.
        for (int i = 0; i < controEntryPreData.size(); i++) {
            JSONObject controlItem = controEntryPreData.getJSONObject(i);
            // 顺序号
            Integer seq = controlItem.getInteger("seq");
            Set<Map.Entry<String, Object>> controlItemEntries = controlItem.entrySet();
            // 添加单据体行
            DynamicObject oneEnvInfo = controlEnv.addNew();
            for (Map.Entry<String, Object> controlItemEntrie : controlItemEntries) {
                // "seq" is only used for positioning and is not copied as a field.
                if ("seq".equals(controlItemEntrie.getKey())) {
                    continue;
                }
                // Every other JSON key is written as a field of the same name, so the preset keys
                // must match the entry's field names.
                oneEnvInfo.set(controlItemEntrie.getKey(), controlItemEntrie.getValue());
            }
            // 设置行顺序
            controlEnv.set(seq - 1, oneEnvInfo);
        }
    }

    /**
     * 获取当前环境类型的配置参数，结果保存在分布式缓存中，命中缓存时不再读取参数配置
     */
    public static Map<String, Object> getConfigControlMap() {

        // The distributed cache is shared across nodes, so one node's cached map is seen by all of
        // them for the same tenant and account.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // 获取缓存中的受控数据
        String cacheData = (String) cache.get(getControlledConfigKey());
        // A non-empty cached string is a hit. It is deserialized into a plain Map, so its values
        // are whatever the JSON round trip yields rather than the original property types.
        if (!StringUtils.isEmpty(cacheData)) {
            log.info("SysParaUtil.getConfigControlMap匹配到缓存的数据。" + cacheData);
            return (Map<String, Object>) SerializationUtils.fromJsonString(cacheData, Map.class);
        }

        // 从参数设置读取控制数据
        DynamicObject envEntryInfo = getConfigControlDy();

        // 将控制的数据转换为map返回
        Map<String, Object> controlledMap = controlledDyToMap(envEntryInfo);

        // 将受控数据保存到缓存
        String envEntryDataToString = SerializationUtils.toJsonString(controlledMap);
        // The map is stored as a JSON string and is not refreshed here; only
        // cleanControlConfigCache removes it.
        cache.put(getControlledConfigKey(), envEntryDataToString);
        return controlledMap;
    }

    /**
     * 获取当前环境类型的配置参数
     */
    public static DynamicObject getConfigControlDy() {

        // Throws rather than returning null, so getConfigControlMap never caches a map for a
        // missing configuration.
        DynamicObject initConfig = getInitConfig();
        if (initConfig == null) {
            throw new RiccBizException(ResManager.loadKDString("系统还没进行参数配置，请先到实施配置中心【基础设置】->【参数设置】进行参数配置。", "SysParaUtil_1", "sys-ricc-common", new Object[0]));
        }
        // 获取系统环境身份
        String envRole = initConfig.getString(ENVROLE);

        // 查询出当前环境角色对应的控制实体
        DynamicObjectCollection envEntryData = initConfig.getDynamicObjectCollection(ENV_ENTRY);
        // The first entry whose environment type equals the configured role wins; later duplicates
        // are ignored.
        for (DynamicObject envEntryInfo : envEntryData) {
            // 第一个环境类型等于当前环境身份的配置数据，就是需要控制的数据
            String envTypeInfo = envEntryInfo.getString(ENVTYPEINFO);
            if (envTypeInfo.equals(envRole)) {
                return envEntryInfo;
            }
        }
        // Having a configuration but no entry for the current role is reported with the same "not
        // configured" message.
        throw new RiccBizException(ResManager.loadKDString("系统还没进行参数配置，请先到实施配置中心【基础设置】->【参数设置】进行参数配置。", "SysParaUtil_1", "sys-ricc-common", new Object[0]));

    }

    /**
     * Copies ten values: seven boolean switches, two string settings and the environment type. The
     * capacity of 10 matches that count.
     */
    private static Map<String, Object> controlledDyToMap(DynamicObject envEntryInfo) {
        Map<String, Object> controlledMap = new HashMap<>(10);
        controlledMap.put(ConfigControlItems.CAN_CREATE_PACKET.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_CREATE_PACKET.getValue()));
        controlledMap.put(ConfigControlItems.CAN_ADD_PACKET.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_ADD_PACKET.getValue()));
        controlledMap.put(ConfigControlItems.CAN_DOWNLOAD_PACKET.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_DOWNLOAD_PACKET.getValue()));
        controlledMap.put(ConfigControlItems.CAN_UPLOAD_PACKET.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_UPLOAD_PACKET.getValue()));
        controlledMap.put(ConfigControlItems.CAN_REMOTE_SYNC.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_REMOTE_SYNC.getValue()));
        controlledMap.put(ConfigControlItems.CAN_ONEKEY_PACK.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_ONEKEY_PACK.getValue()));
        controlledMap.put(ConfigControlItems.CAN_META_PACK.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_META_PACK.getValue()));

        // Upload scope and permission handling are kept as strings, unlike the boolean switches
        // above.
        controlledMap.put(ConfigControlItems.UPLOAD_PACKET_STATUS.getValue(), envEntryInfo.getString(ConfigControlItems.UPLOAD_PACKET_STATUS.getValue()));
        controlledMap.put(ConfigControlItems.CHANGE_PERM_TYPE.getValue(), envEntryInfo.getString(ConfigControlItems.CHANGE_PERM_TYPE.getValue()));
        // The environment type is stored under its field name so cached maps show which role they
        // were built for.
        controlledMap.put(ENVTYPEINFO, envEntryInfo.getString(ENVTYPEINFO));
        return controlledMap;
    }

    /**
     * 获取当前环境类型下单个受控参数控制值
     *
     * @param configControlItems 受控对象
     */
    public static Object getConfigControlItem(ConfigControlItems configControlItems) {
        // Each call goes through the cached map, so a single lookup may trigger the full
        // load-and-cache on a miss.
        Map<String, Object> configControlMap = getConfigControlMap();
        if (configControlMap != null) {
            return configControlMap.get(configControlItems.getValue());
        } else {
            log.info("SysParaUtil.getConfigControlItem获取的数据为为空");
        }
        return null;
    }


    /**
     * 可以添加迁移清单
     */
    public static boolean canAddPacket() {
        // Each switch helper converts the cached value with ObjectConverter, so it depends on how
        // that converter treats null or non-boolean values.
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_ADD_PACKET));
    }

    /**
     * 是否可以创建迁移方案
     */
    public static boolean canCreatePacket() {
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_CREATE_PACKET));
    }

    /**
     * 是否可以上传迁移方案
     */
    public static boolean canUploadPacket() {
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_UPLOAD_PACKET));
    }

    /**
     * 是否可以下载迁移方案
     */
    public static boolean canDownLoadPacket() {
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_DOWNLOAD_PACKET));
    }

    /**
     * 是否允许批量制包
     */
    public static boolean canBatchPack() {
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_ONEKEY_PACK));
    }

    /**
     * 是否允许元数据制包
     */
    public static boolean canMetaPacket() {
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_META_PACK));
    }

    /**
     * 是否允许远程同步
     */
    public static boolean canRemoteSync() {
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_REMOTE_SYNC));
    }

    /**
     * 获取上传迁移清单范围
     */
    public static String getUploadPacketStatus() {
        return ObjectConverter.toString(getConfigControlItem(ConfigControlItems.UPLOAD_PACKET_STATUS));
    }

    /**
     * 根据当前环境可以上传清单的范围，判断当前清单状态是否允许上传
     */
    public static boolean isAllowUploadWithPacketStatus(String packetStatus) {
        // Only the combination of scope "audit" with a status other than "C" blocks an upload; any
        // other scope, including null, allows every status. For example, scope "audit" with status
        // "A" gives false.
        String uploadPacketStatus = getUploadPacketStatus();
        // 上传范围为 audit，但清单状态不是 C 时，不允许上传
        if ("audit".equals(uploadPacketStatus) && !"C".equals(packetStatus)) {
            return false;
        }
        return true;
    }

    /**
     * 允许同步清单状态
     */
    public static boolean canSyncPacketStatus(String status) {
        // Syncing follows exactly the same rule as uploading.
        return isAllowUploadWithPacketStatus(status);
    }

    /**
     * 获取基础资料权限处理方式
     */
    public static String getChangePermType() {
        // An unset or empty value falls back to BaseDataRightEnum.NO_DATA, so callers always get a
        // value.
        String changePermType = ObjectConverter.toString(getConfigControlItem(ConfigControlItems.CHANGE_PERM_TYPE));
        if (StringUtils.isEmpty(changePermType)) {
            return BaseDataRightEnum.NO_DATA.getVal();
        }
        return changePermType;
    }

    /*
     * 获取是否开启导入模板ID搜索
     */
    public static boolean isOpenImportTemplateId() {
        // 读取公共参数
        Object importtrmplatehasid = SystemParamServiceHelper.loadPublicParameterFromCache("importtrmplatehasid");
        if (importtrmplatehasid != null) {
            // A stored value is cast directly to Boolean; if the parameter is absent, the result
            // is false.
            return (Boolean) importtrmplatehasid;
        }
        return false;
    }

    /**
     * 预设一个公共参数，第二个值需要为可序列化的基本数据类型
     */
    public static void savePublicParameter(String key, Object value) {
        // The public parameter is saved as a one-entry map containing this key and value only.
        Map<String, Object> newParam = new HashMap<>(1);
        newParam.put(key, value);
        SystemParamServiceHelper.savePublicParameter(newParam);
    }

    private static String getControlledConfigKey() {
        // The key combines tenant id and account id, so each account keeps its own cached map;
        // this needs a current RequestContext.
        return RequestContext.get().getTenantId() + "_" + RequestContext.get().getAccountId() + "_" + CONTROLLED_CONFIG_KEY;
    }

    /**
     * 清除控制配置的缓存
     */
    public static void cleanControlConfigCache() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // Removing the key makes the next getConfigControlMap call rebuild the map from the stored
        // parameters.
        cache.remove(getControlledConfigKey());
    }

    /**
     * 判断当前环境类型是否拥有某单权限。
     * 例如：envType 为弱控制， permItem 为 CAN_DOWNLOAD_PACKET， 那么弱控制环境下是否有下载迁移清单权限。
     *
     * @param envType  环境类型
     * @param permItem 权限项
     * @return 是否有相关权限
     */
    public static boolean hasPermInEnvType(String envType, String permItem) {

        // Unlike the cached helpers, this reads the parameter record directly, so it can check any
        // environment type, not only the current role.
        DynamicObject initConfig = getInitConfig();
        if (initConfig == null) {
            throw new RiccBizException(ResManager.loadKDString("系统还没进行参数配置，请先到实施配置中心【基础设置】->【参数设置】进行参数配置。", "SysParaUtil_1", "sys-ricc-common", new Object[0]));
        }

        DynamicObjectCollection envEntryData = initConfig.getDynamicObjectCollection(ENV_ENTRY);
        for (DynamicObject envEntryInfo : envEntryData) {
            String envTypeInfo = envEntryInfo.getString(ENVTYPEINFO);
            // An entry counts only if its type matches and it has a property with the given name.
            if (envTypeInfo.equals(envType) && envEntryInfo.containsProperty(permItem)) {
                IDataEntityProperty prop = envEntryInfo.getDataEntityType().getProperties().get(permItem);
                // A matching property that is not boolean is skipped and the loop moves on to
                // later entries.
                if (prop instanceof BooleanProp) {
                    return envEntryInfo.getBoolean(permItem);
                }
            }
        }
        // No matching boolean property in any entry means no permission.
        return false;
    }

    /**
     * 判断当前环境配置下，是否允许当前单据的方案状态上传
     *
     * @param envType      环境类型
     * @param packetStatus 清单状态
     * @return 是否允许上传
     */
    public static boolean canUploadPacketStatusInEnvType(String envType, String packetStatus) {

        // Also reads the parameter record directly, so any environment type can be checked.
        DynamicObject initConfig = getInitConfig();
        if (initConfig == null) {
            throw new RiccBizException(
                    ResManager.loadKDString("系统还没进行参数配置，请先到实施配置中心【基础设置】->【参数设置】进行参数配置。", "SysParaUtil_1"
                            , "sys-ricc-common", new Object[0]));
        }

        DynamicObjectCollection envEntryData = initConfig.getDynamicObjectCollection(ENV_ENTRY);
        for (DynamicObject envEntryInfo : envEntryData) {
            String envTypeInfo = envEntryInfo.getString(ENVTYPEINFO);
            // The first entry of the given type that has the upload-scope field decides; entries
            // without that field are skipped.
            if (envTypeInfo.equals(envType) && envEntryInfo.containsProperty(ConfigControlItems.UPLOAD_PACKET_STATUS.getValue())) {
                String value = envEntryInfo.getString(ConfigControlItems.UPLOAD_PACKET_STATUS.getValue());
                // Scope "all" allows every status.
                if ("all".equals(value)) {
                    return true;
                } else {
                    // Any other scope, including null or "audit", allows only status "C", which is
                    // stricter than isAllowUploadWithPacketStatus for an unset scope.
                    return "C".equals(packetStatus);
                }

            }
        }
        return false;
    }

    /**
     * 增量视图批量处理量上限
     */
    public static final int DEFAULT_PACK_DATA_LIMIT = 100000;

    /**
     * 拉取迁移清单列表提交保存后，批量处理方案大小上限
     */
    public static final int DEFAULT_PACK_SIZE_LIMIT = 200;

    /**
     * 获取单次制包，增量视图批量处理量上限
     *
     * @return 处理量上限
     */
    public static int getPackDataLimit() {
        DynamicObject initConfig = getInitConfig();
        // Unlike most readers here, this does not check for a missing configuration.
        int limit = initConfig.getInt("packdatalimit");
        // Values above 1,000,000 are replaced by 100,000 (the value of DEFAULT_PACK_DATA_LIMIT);
        // zero or negative values are returned unchanged.
        if (limit > 1000000) {
            limit = 100000;
        }
        return limit;
    }

    /**
     * 获取拉取迁移清单列表提交保存后，批量处理方案大小上限
     *
     * @return 方案大小上限
     */
    public static int getPackSizeLimit() {
        DynamicObject initConfig = getInitConfig();
        int limit = initConfig.getInt("packsizelimit");
        // Values above 500 are replaced by 200 (the value of DEFAULT_PACK_SIZE_LIMIT); lower
        // values pass through as stored.
        if (limit > 500) {
            limit = 200;
        }
        return limit;
    }

    /**
     * 获取迁移清单密钥
     *
     * @return 密钥，未配置时为空字符串
     */
    public static String getPacketSecret() {
        DynamicObject initConfig = getInitConfig();
        // Starts empty, so a missing configuration also gives an empty string.
        String packetSecret = "";
        if (initConfig != null) {
            packetSecret = initConfig.getString("packetsecret");
            // A null or empty stored secret is normalised to an empty string, so callers never get
            // null.
            if (StringUtils.isEmpty(packetSecret)) {
                packetSecret = "";
            }
        }
        return packetSecret;
    }
}
