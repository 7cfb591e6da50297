/*
 * Rebuilds a platform DynamicObject from an import packet map: "data" holds field values, and "bd"
 * plus one map per entry key hold the basedata references, given as type, number field, id and
 * number. map2DynamicObject walks the header fields. It hands entry fields to map2Entry and
 * subentry fields to map2SubEntry, and converts each value by its property type. Basedata
 * references are resolved by getBdFromFilter, whose filter depends on a query mode read once at
 * construction, and hits are memoized per instance in bdCaches. Creator and create-date handling
 * depends on coverConfig and on isNew, so the caller should call setIsNew before
 * map2DynamicObject.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.setter.D;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Each instance keeps its target entity number, query mode, cover setting, current user and
 * basedata cache for its lifetime, so cached lookups carry over between calls on the same
 * instance.
 */
@SuppressWarnings("unchecked")
public class JsonImportHelper {
    private static final String ID = "id";
    private static final String ENTRYID = "entryid";
    private static final String MASTERID = "masterid";
    /**
     * getProperty strips this suffix so that a packet key such as "org_id" resolves to the
     * basedata property "org".
     */
    private static final String BASEDATA_ID_PROP_SUFFIX = "_id";
    /**
     * Key, inside a basedata info map, of the field used to match by code.
     */
    private static final String NUMBER_FIELD = "numberField";
    /**
     * Key, inside a basedata info map, of the [id, number] pairs; entries nest them one level per
     * row and subentries two levels.
     */
    private static final String CONTENT = "content";
    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";
    private static final Log logger = LogFactory.getLog(JsonImportHelper.class);
    /**
     * Holds one of the BaseDataQueryMethods values, or -1 when no config row exists; -1 falls to
     * the switch default and filters by id and number.
     */
    private final int bdQueryMethod;
    /**
     * Only the value "all" is treated specially, by the creator and create-date setters.
     */
    private final String coverConfig;
    private final DynamicObject curUser;
    /**
     * The outer key is the basedata entity number. Only found records are stored, so a lookup that
     * misses queries again on every call.
     */
    private final Map<String/* type */, Map<String/* type+numberField+id+number */
            , DynamicObject/* 基础资料 */>> bdCaches = new HashMap<>(8);
    private final String entityNumber;
    /**
     * Defaults to false, so id and masterid are skipped and the creator is not overridden until
     * setIsNew(true) is called.
     */
    private boolean isNew;

    /**
     * Construction runs a config query, a parameter read and a user load, so each new helper hits
     * the database.
     */
    public JsonImportHelper(String entityNumber) {
        this.entityNumber = entityNumber;
        this.bdQueryMethod = getBdQueryMethod();
        this.coverConfig = SysParaUtil.getBillCreateInfoCoverConfig();
        // 加载当前用户信息
        this.curUser = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }

    /**
     * id转换
     *
     * @param entityName 实体编码
     * @param id         实体id
     * @return 转换后的id
     */
    public static Object idCovert(String entityName, Object id) {
        // For the four listed entities the id passes through unchanged. Any other id is parsed
        // from its text form, for example "1001" becomes 1001L.
        if ("sch_job".equals(entityName) || "sch_schedule".equals(entityName)
                || "bos_entityobject".equals(entityName) || "sch_taskdefine".equals(entityName)) {
            // 这些实体保持原id
            return id;
        } else {
            try {
                // 把字符串型的数字转换为长整型
                id = Long.parseLong(id.toString());
            } catch (NumberFormatException e) {
                // On parse failure the original object is returned, so a non-numeric id such as
                // "abc" stays a String.
                logger.error("idCovert发生异常", e);
            }
        }
        return id;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * 获取单据体的基础资料信息，包含类型、编码字段、id和编码
     */
    private List<String> getEntryBdValInfo(Map<String, Object> bdMap, int i, IDataEntityProperty prop) {
        // bdMap is the entry's own basedata map, keyed by property name, whose content is indexed
        // by entry row. The result order (type, numberField, id, number) matches the indexes read
        // by setBaseDataObjVal. An empty list means nothing is set.
        Map<String, String> bdValueMap = (Map<String, String>) bdMap.get(prop.getName());
        List<String> bdValInfo = new ArrayList<>(4);
        if (bdValueMap != null) {
            // JSON.toJSON normalizes whatever list type the packet holds into a JSONArray so rows
            // can be read with getJSONArray.
            JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
            // Content must have at least i+1 rows. A null slot for row i yields an empty list, and
            // the field is left untouched.
            if (arrays.get(i) != null) {
                JSONArray value = arrays.getJSONArray(i);
                bdValInfo.add(bdValueMap.get("type"));
                bdValInfo.add(bdValueMap.get(NUMBER_FIELD));
                bdValInfo.add(value.getString(0));
                bdValInfo.add(value.getString(1));
            }
        }
        return bdValInfo;
    }

    /**
     * 获取子单据体的基础资料信息，包含类型、编码字段、id和编码
     */
    private List<String> getSubEntryBdValInfo(Map<String, Object> allData, String subEntryKey, int entryLine, int subEntryIndex, IDataEntityProperty prop) {
        // Subentry content is two levels deep. For entryLine 1 and subEntryIndex 0 the pair read
        // is content[1][0], which gives [id, number].
        Map<String, Object> packetSubBdMap = (Map<String, Object>) allData.get(subEntryKey);
        Map<String, String> bdValueMap = packetSubBdMap == null ? null
                : (Map<String, String>) packetSubBdMap.get(prop.getName());
        // Returns an empty list rather than null, which setBaseDataObjVal treats as nothing to
        // set.
        if (bdValueMap == null) {
            return Collections.emptyList();
        }
        List<String> bdValInfo = new ArrayList<>(4);
        bdValInfo.add(bdValueMap.get("type"));
        bdValInfo.add(bdValueMap.get(NUMBER_FIELD));
        JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
        // Type and number field are added before the slot check, but a null slot still returns an
        // empty list and discards them.
        arrays = arrays.getJSONArray(entryLine);
        if (arrays.get(subEntryIndex) != null) {
            JSONArray v = arrays.getJSONArray(subEntryIndex);
            bdValInfo.add(v.getString(0));
            bdValInfo.add(v.getString(1));
            return bdValInfo;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 反序列化
     *
     * @param currentObj 主实体对象
     * @param alldata    数据包
     */
    public void map2DynamicObject(DynamicObject currentObj, Map<String, Object> alldata) {
        // In "bd", a header single basedata is read as a List [type, numberField, id, number],
        // while a multi-select basedata is read as a map with type, numberField and content.
        Map<String, Object> billMap = (Map<String, Object>) alldata.get("data");
        Map<String, Object> bdMap = (Map<String, Object>) alldata.get("bd");
        // A null object or a packet without "data" makes this call a no-op.
        if (currentObj != null && billMap != null) {
            // The keys are removed from the caller's map so they never reach the lookup, where
            // they would trigger the metadata-mismatch exception.
            billMap.remove("$pk");
            billMap.remove("$id");

            // 实体对象的所有字段
            DataEntityPropertyCollection properties = currentObj.getDataEntityType().getProperties();
            // 循环数据属性
            for (Entry<String, Object> entry : billMap.entrySet()) {
                String key = entry.getKey();
                // Both "org" and "org_id" keys can resolve to the same basedata property, and each
                // of them sets that property from the same bd info.
                IDataEntityProperty prop = getProperty(properties, key);
                if (prop != null) {
                    // id and masterid are never read as ordinary values; they are only copied for
                    // new bills in the else branch.
                    if (!prop.getName().equals(ID) && !prop.getName().equals(MASTERID)) {
                        if (prop instanceof BasedataProp) {
                            // 基础资料信息
                            Object bdValInfo = bdMap.get(prop.getName());

                            // A modifier field is skipped here, so its existing value on
                            // currentObj stays as it was.
                            if (prop instanceof CreaterProp) {
                                // 覆盖配置为all 并且 是新增的情况下将当前用户作为创建人
                                setBillCreatorObjVal(currentObj, (List<String>) bdValInfo, (BasedataProp) prop);
                            } else if (prop instanceof ModifierProp) {
                                // 更改人不在这里赋值
                            } else {
                                // 赋值
                                setBaseDataObjVal(currentObj, (List<String>) bdValInfo, (BasedataProp) prop);
                            }
                        } else if (prop instanceof MulBasedataProp) {
                            // 赋值多选基础资料
                            Object bdValInfo = bdMap.get(prop.getName());
                            // Multi-select values are rebuilt from the "bd" map; the raw value in
                            // "data" is not used.
                            setMultiBaseDataObjVal(currentObj, bdValInfo, prop);

                        } else if (prop instanceof DateTimeProp) {
                            // 日期类型
                            if (prop instanceof CreateDateProp) {
                                // 覆盖配置为all 并且 是新增的情况下将当前时间作为创建时间
                                setBillCreateDateVal(currentObj, entry.getValue(), prop);
                            } else if (prop instanceof ModifyDateProp) {
                                // 更改时间不在这里赋值
                            } else {
                                // 日期转换
                                currentObj.set(prop, D.t(entry.getValue()));
                            }
                        } else if (prop instanceof DecimalProp) {
                            // 数值
                            currentObj.set(prop, D.n(entry.getValue()));
                        } else if (prop instanceof BooleanProp) {
                            // 布尔类型
                            currentObj.set(prop, D.x(entry.getValue()));
                        } else if (prop instanceof EntryProp) {
                            // 单据体
                            map2Entry(currentObj, alldata, billMap, key);
                        } else {
                            // 其余
                            currentObj.set(prop, entry.getValue());
                        }
                    } else {
                        // id 或者 masterid
                        // 为新增状态的单据
                        if (isNew) {
                            // For an existing bill the object's own id is kept. For a new one the
                            // packet id is converted using the target entity number.
                            currentObj.set(prop, idCovert(entityNumber, entry.getValue()));
                        }
                    }
                } else {
                    // 元数据不匹配
                    String msgTpl = ResManager.loadKDString("元数据不匹配，字段【%1$s】在当前环境的【%2$s】(%3$s)实体上不存在", "JsonDataPacketImpl_16", SYS_RICC_PLATFORM);
                    // An unknown field aborts the whole import, but fields processed before it
                    // have already been written to currentObj.
                    LocaleString entityDisplayName = currentObj.getDynamicObjectType().getDisplayName();
                    throw new RiccBizException(String.format(msgTpl, key, entityDisplayName, entityNumber));
                }
            }
        }
    }

    /**
     * Replaces all rows of one entry with the packet rows. Row index i is also the index into that
     * entry's basedata content, so both lists must keep the same order.
     */
    private void map2Entry(DynamicObject currentObj, Map<String, Object> allData, Map<String, Object> billMap,
                           String entryKey) {
        Map<String, Object> entryBdMap = (Map<String, Object>) allData.get(entryKey);
        DynamicObjectCollection entrys = currentObj.getDynamicObjectCollection(entryKey);
        // Clearing first means any existing row absent from the packet is dropped, not merged.
        entrys.clear();// 清理分录
        // 分录数据
        List<Map<String, Object>> packetEntryDataList = (List<Map<String, Object>>) billMap.get(entryKey);
        // 单据体字段
        DataEntityPropertyCollection properties = entrys.getDynamicObjectType().getProperties();

        for (int i = 0; i < packetEntryDataList.size(); i++) {
            Map<String, Object> map = packetEntryDataList.get(i);
            // 单据体包含$pk和$id，所以直接删除
            map.remove("$pk");
            map.remove("$id");
            // 添加一行
            DynamicObject newEntry = entrys.addNew();

            for (Entry<String, Object> entry : map.entrySet()) {
                String propkey = entry.getKey();
                IDataEntityProperty prop = getProperty(properties, propkey);
                if (prop != null) {
                    // Unlike on the header, id and entryid are always copied here, whatever isNew
                    // says.
                    if (!prop.getName().equals(ID) && !prop.getName().equals(ENTRYID)) {
                        if (prop instanceof BasedataProp) {
                            // 单据体基础资料数据
                            List<String> bdValInfo = getEntryBdValInfo(entryBdMap, i, prop);
                            // 单据体基础资料字段
                            if (prop instanceof CreaterProp) {
                                // 覆盖配置为all 并且 是新增的情况下将当前用户作为创建人
                                setBillCreatorObjVal(newEntry, bdValInfo, (BasedataProp) prop);
                            } else if (prop instanceof ModifierProp) {
                                // 更改人不在这里赋值
                            } else {
                                setBaseDataObjVal(newEntry, bdValInfo, (BasedataProp) prop);
                            }
                        } else if (prop instanceof MulBasedataProp) {
                            // TODO 单据体的多选基础资料暂不处理
                        } else {
                            Object value = entry.getValue();
                            if (prop instanceof DateTimeProp) {
                                // 日期类型
                                if (prop instanceof CreateDateProp) {
                                    // 覆盖配置为all 并且 是新增的情况下将当前时间作为创建时间
                                    setBillCreateDateVal(newEntry, value, prop);
                                } else if (prop instanceof ModifyDateProp) {
                                    // 更改时间不在这里赋值
                                } else {
                                    newEntry.set(prop, D.t(value));
                                }
                            } else if (prop instanceof DecimalProp) {
                                // 数值
                                newEntry.set(prop, D.n(value));
                            } else if (prop instanceof BooleanProp) {
                                // 布尔类型
                                newEntry.set(prop, D.x(value));
                            } else if (prop instanceof EntryProp) {
                                // 子分录
                                map2SubEntry(currentObj, allData, (List<Map<String, Object>>) value, newEntry, propkey,
                                        i);
                            } else {
                                newEntry.set(prop, value);
                            }
                        }
                    } else {
                        // Row ids are converted with the header entity number, not the entry's
                        // type.
                        newEntry.set(prop, idCovert(entityNumber, entry.getValue()));
                    }
                } else {
                    // 元数据不匹配
                    String msgTpl = ResManager.loadKDString("元数据不匹配，分录字段【%1$s】在当前环境的【%2$s】实体上不存在", "JsonDataPacketImpl_17", SYS_RICC_PLATFORM);
                    // This message reports only the entity number, not its display name.
                    throw new RiccBizException(String.format(msgTpl, propkey, entityNumber));

                }

            }
        }
    }

    /**
     * Example: for "org_id" with a property "org", the "org" property is returned. Without "org"
     * the direct "org_id" lookup is kept, and it may be null. lastIndexOf strips only the final
     * suffix, so "a_id_id" checks "a_id".
     */
    private IDataEntityProperty getProperty(DataEntityPropertyCollection properties, String propkey) {
        IDataEntityProperty prop = properties.get(propkey);
        if (propkey.endsWith(BASEDATA_ID_PROP_SUFFIX)) {
            String bdKey = propkey.substring(0, propkey.lastIndexOf(BASEDATA_ID_PROP_SUFFIX));
            IDataEntityProperty bdProp = properties.get(bdKey);
            if (bdProp != null) {
                prop = bdProp;
            }
        }
        return prop;
    }

    /**
     * Handles subentries with fewer cases than entries: there is no creator, create-date or
     * modifier handling. There is no id branch either, so id values are set as received, without
     * idCovert.
     */
    private void map2SubEntry(DynamicObject currentObj, Map<String, Object> allData,
                              List<Map<String, Object>> packetSubEntryDataList, DynamicObject newEntry, String subEntryKey, int entryLine) {
        DynamicObjectCollection subEntrys = newEntry.getDynamicObjectCollection(subEntryKey);
        // Like map2Entry, the existing subentry rows are discarded before rebuilding.
        subEntrys.clear();

        DataEntityPropertyCollection properties = subEntrys.getDynamicObjectType().getProperties();

        for (int subEntryIndex = 0; subEntryIndex < packetSubEntryDataList.size(); subEntryIndex++) {
            Map<String, Object> subEntryData = packetSubEntryDataList.get(subEntryIndex);
            subEntryData.remove("$pk");
            subEntryData.remove("$id");
            // 创建一条子分录数据
            DynamicObject newSubEntry = subEntrys.addNew();
            for (Entry<String, Object> entryData : subEntryData.entrySet()) {
                String subEntryFieldKey = entryData.getKey();
                IDataEntityProperty prop = getProperty(properties, subEntryFieldKey);
                if (prop != null) {
                    Object value = entryData.getValue();
                    if (prop instanceof BasedataProp) {
                        // No creator check here, so a creator-typed subentry field is resolved
                        // like any basedata field.
                        List<String> bdValInfo = getSubEntryBdValInfo(allData, subEntryKey, entryLine, subEntryIndex, prop);
                        setBaseDataObjVal(newSubEntry, bdValInfo, (BasedataProp) prop);
                    } else if (prop instanceof MulBasedataProp) {
                        // TODO 子单据体的多选基础资料暂不处理
                    } else {
                        if (prop instanceof DateTimeProp) {
                            newSubEntry.set(prop, D.t(value));
                        } else if (prop instanceof DecimalProp) {
                            newSubEntry.set(prop, D.n(value));
                        } else if (prop instanceof BooleanProp) {
                            newSubEntry.set(prop, D.x(value));
                        } else {
                            newSubEntry.set(prop, value);
                        }
                    }
                } else {
                    // 元数据不匹配
                    LocaleString entityDisplayName = currentObj.getDynamicObjectType().getDisplayName();
                    String msgTpl = ResManager.loadKDString("元数据不匹配，子单据体分录字段【%1$s】在当前环境的【%2$s】实体上不存在", "JsonDataPacketImpl_14", SYS_RICC_PLATFORM);
                    throw new RiccBizException(String.format(msgTpl, subEntryFieldKey, entityDisplayName));
                }
            }
        }
    }

    /**
     * 创建人
     */
    private void setBillCreatorObjVal(DynamicObject currentObj, List<String> bdValInfo, BasedataProp prop) {
        if ("all".equals(coverConfig)) {
            if (isNew()) {
                currentObj.set(prop, curUser);
                // The "_id" companion is set alongside the reference so both stay consistent.
                currentObj.set(prop.getName() + "_id", RequestContext.get().getCurrUserId());
            }
        } else {
            if (bdValInfo != null && !bdValInfo.isEmpty()) {
                // Resolution goes through the same cached query path as other basedata, so the
                // configured query mode applies to users too.
                DynamicObject user = getBdFromFilter(bdValInfo.get(0), bdValInfo.get(1), bdValInfo.get(2), bdValInfo.get(3));
                if (user == null) {
                    String displayName = prop.getDisplayName().getLocaleValue();
                    String baseDataEntityNumber = bdValInfo.get(0);
                    String baseDataEntityName = EntityMetadataCache.getDataEntityType(baseDataEntityNumber).getDisplayName().getLocaleValue();
                    String msgTpl = ResManager.loadKDString("“%1$s”字段设值失败，在当前环境中不存在编码为%2$s的%3$s(%4$s)数据", "JsonDataPacketImpl_13", SYS_RICC_PLATFORM);
                    throw new RiccBizException(String.format(msgTpl, displayName, bdValInfo.get(3), baseDataEntityName, baseDataEntityNumber));
                } else {
                    currentObj.set(prop, user);
                    currentObj.set(prop.getName() + "_id", user.getPkValue());
                }
            }
        }
    }

    /**
     * 创建时间
     */
    private void setBillCreateDateVal(DynamicObject currentObj, Object dateObj, IDataEntityProperty prop) {
        // With cover "all" an existing bill's create date is left unchanged, and a new one gets
        // the time of this call.
        if ("all".equals(coverConfig)) {
            if (isNew()) {
                currentObj.set(prop, new Date());
            }
        } else {
            // For any other cover setting the packet value is converted with D.t.
            currentObj.set(prop, D.t(dateObj));
        }
    }

    /**
     * Indexes follow the info list: 0 type, 1 number field, 2 id, 3 number. An empty or null list
     * leaves the field untouched. An unresolved reference throws.
     */
    private void setBaseDataObjVal(DynamicObject currentObj, List<String> bdValInfo, BasedataProp prop) {
        if (bdValInfo != null && !bdValInfo.isEmpty()) {
            String basedataEntityNumber = bdValInfo.get(0);
            String numberVal = bdValInfo.get(3);
            DynamicObject bd = getBdFromFilter(basedataEntityNumber, bdValInfo.get(1), bdValInfo.get(2),
                    numberVal);
            if (bd == null) {
                // 找不到对应基础资料，抛出异常
                String displayName = prop.getDisplayName().getLocaleValue();
                String baseDataEntityName = EntityMetadataCache.getDataEntityType(basedataEntityNumber)
                        .getDisplayName().getLocaleValue();
                String msgTpl = ResManager.loadKDString("“%1$s”字段设值失败，在当前环境中不存在编码为%2$s的%3$s(%4$s)数据",
                        "JsonDataPacketImpl_13", SYS_RICC_PLATFORM);
                throw new RiccBizException(String.format(msgTpl, displayName, numberVal, baseDataEntityName, basedataEntityNumber));
            } else {
                currentObj.set(prop, bd);
                currentObj.set(prop.getName() + "_id", bd.getPkValue());
            }
        }
    }

    /**
     * Rows are cleared first, then added one per content pair. The first unresolved pair throws,
     * leaving the collection partly filled with the rows resolved so far.
     */
    private void setMultiBaseDataObjVal(DynamicObject currentObj, Object bdValInfo, IDataEntityProperty prop) {
        if (bdValInfo != null) {
            Map<String, String> bdValueMap = (Map<String, String>) bdValInfo;
            // 多选基础资料类型
            String basedataEntityNumber = bdValueMap.get("type");
            String numberField = bdValueMap.get(NUMBER_FIELD);
            JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
            DynamicObjectCollection basedatas = currentObj.getDynamicObjectCollection(prop);
            basedatas.clear();// 清理旧数据，走完整的赋值流程
            for (int i = 0; i < arrays.size(); i++) {
                JSONArray value = arrays.getJSONArray(i);
                String numberVal = value.getString(1);
                DynamicObject bd = getBdFromFilter(basedataEntityNumber, numberField, value.getString(0),
                        numberVal);
                if (bd == null) {
                    // 找不到对应基础资料，抛出异常
                    String displayName = prop.getDisplayName().getLocaleValue();
                    String baseDataEntityName = EntityMetadataCache.getDataEntityType(basedataEntityNumber)
                            .getDisplayName().getLocaleValue();
                    String msgTpl = ResManager.loadKDString("“%1$s”字段设值失败，在当前环境中不存在编码为%2$s的%3$s(%4$s)数据",
                            "JsonDataPacketImpl_13", SYS_RICC_PLATFORM);
                    throw new RiccBizException(String.format(msgTpl, displayName, numberVal, baseDataEntityName, basedataEntityNumber));

                } else {
                    // 创建多选基础资料的集合行
                    DynamicObject newRow = new DynamicObject(basedatas.getDynamicObjectType());
                    // Each new row holds the resolved record in its "fbasedataid" column.
                    newRow.set("fbasedataid", bd);
                    basedatas.add(newRow);
                }
            }
        }
    }

    /**
     * 查询基础资料
     *
     * @param entityName 基础资料类型
     * @param numberField 编码字段
     * @param id  基础资料ID
     * @param number 基础资料编码
     * @return 基础资料，找不到时返回null
     */
    private DynamicObject getBdFromFilter(String entityName, String numberField, Object id, String number) {
        // Example key: type "bd_material", number field "number", id "123" and number "M01" give
        // "bd_materialnumber123M01". It is built before idCovert, so the key uses the raw id text.
        Map<String, DynamicObject> bdCache = bdCaches.computeIfAbsent(entityName, k -> new HashMap<>(8));
        String cacheKey = entityName + numberField + id + number;
        DynamicObject cacheObj = bdCache.get(cacheKey);
        if (cacheObj != null) {
            return cacheObj;
        }
        QFilter filter = null;
        // 转换id类型
        id = idCovert(entityName, id);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        DataEntityPropertyCollection properties = entityType.getProperties();
        // If the number field is absent, the number is ignored in every mode except ONLY_NUMBER,
        // which throws instead.
        boolean containsNumber = properties.containsKey(numberField);
        switch (bdQueryMethod) {
            case BaseDataQueryMethods.ONLY_ID: {
                filter = new QFilter(ID, "=", id);
                break;
            }
            case BaseDataQueryMethods.ONLY_NUMBER: {
                if (containsNumber) {
                    filter = new QFilter(numberField, "=", number);
                } else {
                    String msg = ResManager.loadKDString(
                            "基础资料“%1$s”不存在标识为“%2$s”编码字段，不能作为查询唯一值，请联系管理员。", "JsonDataPacketImpl_22",
                            SYS_RICC_PLATFORM);
                    throw new RiccBizException(String.format(msg, entityType.getDisplayName(), numberField));
                }
                break;
            }
            case BaseDataQueryMethods.ID_OR_NUMBER: {
                // Example: id 100 and number "M01" give id = 100 OR number = "M01", which can
                // match two records; getBdFromCacheResult then picks one.
                filter = new QFilter(ID, "=", id);
                // An empty number falls back to an id-only filter in this mode and in the default
                // mode.
                if (containsNumber && !StringUtils.isEmpty(number)) {
                    filter.or(numberField, "=", number);
                }
                break;
            }
            case BaseDataQueryMethods.ID_AND_NUMBER:
            // The -1 mode from a missing config row also lands here.
            default: {
                filter = new QFilter(ID, "=", id);
                if (containsNumber && !StringUtils.isEmpty(number)) {
                    filter.and(numberField, "=", number);
                }
            }
        }

        // For entities with both boid and iscurrentversion, every mode except ONLY_ID also
        // requires iscurrentversion = "1".
        if (BaseDataQueryMethods.ONLY_ID != bdQueryMethod) {
            // 增加是否带历史版本属性，是：增加过滤条件
            boolean containsBoId = properties.containsKey("boid");
            boolean containsIsCurrentVersion = properties.containsKey("iscurrentversion");
            if (containsBoId && containsIsCurrentVersion) {
                logger.info("基础资料：" + entityName + "为带历史版本基础资料，添加iscurrentversion='1'过滤条件");
                filter.and("iscurrentversion", "=", "1");
            }
        }
        logger.info("基础资料：" + entityName + "查询过滤条件：" + filter);

        // The result map is keyed by primary key, which getBdFromCacheResult relies on for the id
        // match.
        Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(entityName,
                new QFilter[]{filter});
        DynamicObject bd = getBdFromCacheResult(numberField, id, number, entityType, containsNumber,
                baseDataMap);
        // Misses are not cached, so a later call with the same key queries again.
        if (bd != null) {
            bdCache.put(cacheKey, bd);
        }
        return bd;
    }

    /**
     * A single result is returned even if its number differs. With several results and a number, a
     * row whose pk equals id wins at once. Otherwise the last number match is used, and two or
     * more number matches throw.
     */
    private DynamicObject getBdFromCacheResult(String numberField, Object id, String number,
                                               MainEntityType entityType, boolean containsNumber, Map<Object, DynamicObject> baseDataMap) {
        DynamicObject bd = null;
        if (!baseDataMap.isEmpty()) {
            if (baseDataMap.size() == 1) {
                bd = baseDataMap.values().iterator().next();
            } else {
                if (containsNumber && !StringUtils.isEmpty(number)) {
                    // 基础资料可能存在相同编码，优先取id相同的数据
                    int numberValueCount = 0;
                    for (DynamicObject bdObj : baseDataMap.values()) {
                        String numberValue = bdObj.getString(numberField);
                        if (StringUtils.equals(numberValue, number)) {
                            bd = bdObj;
                            // equals needs matching types, so a String id that failed conversion
                            // never matches a Long pk.
                            if (id.equals(bdObj.getPkValue())) {
                                return bdObj;
                            }
                            numberValueCount++;
                        }
                    }
                    // Example: rows 100 and 200 both numbered "M01" with id 300 give a count of 2
                    // and an exception. With id 200, row 200 is returned as soon as it is reached.
                    if (numberValueCount >= 2) {
                        String msg = ResManager.loadKDString("“%1$s”同步失败，通过“%2$s”字段编码“%3$s”找到多条数据，未匹配到唯一值，请在系统中处理后再进行同步",
                                "JsonDataPacketImpl_22", SYS_RICC_PLATFORM);
                        throw new RiccBizException(String.format(msg, entityType.getDisplayName(), numberField, number));
                    }
                } else {
                    // 按ID获取数据
                    bd = baseDataMap.get(id);
                }
            }
        }
        return bd;
    }

    /**
     * Reads comparekey from a ricc_initconfig record loaded with an empty filter, and returns -1
     * when no record is found.
     */
    private int getBdQueryMethod() {
        int key = -1;
        DynamicObject data = BusinessDataServiceHelper.loadSingle("ricc_initconfig", "id,comparekey", new QFilter[0]);
        if (data != null) {
            key = data.getInt("comparekey");
        }
        return key;
    }

    /**
     * These codes are compared against comparekey. ID_AND_NUMBER shares its branch with the
     * default case in getBdFromFilter.
     */
    interface BaseDataQueryMethods {

        /**
         * 通过ID查询基础资料
         */
        int ONLY_ID = 0;
        /**
         * 只通过NUMBER查询基础资料
         */
        int ONLY_NUMBER = 1;

        /**
         * 通过ID或者NUMBER查询基础资料
         */
        int ID_OR_NUMBER = 2;

        /**
         * 通过ID和NUMBER查询基础资料
         */
        int ID_AND_NUMBER = 3;
    }
}
