/*
 * Converts base data reference fields between DynamicObject properties and plain maps or schema
 * descriptions. Writes accept null, a key map, a collection, a comma-separated string or a number,
 * and each form is resolved to loaded records of the target entity. Key maps are resolved in a
 * fixed order: id, then the remaining conditions, then the $default id. Reads put either the
 * primary key or a nested map, depending on the requires selector. setMapValByPropertyVal finds a
 * record in the current environment by its number.
 */
package kd.sys.ricc.common.util.setter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

public class BasedataPropSetter implements Setter {

    private BasedataProp baseData;
    /**
     * The entity that lookups run against; the one-argument constructor takes the property's base
     * entity id, and the two-argument one can name another entity.
     */
    private String entity;

    public BasedataPropSetter(BasedataProp baseData) {
        this.baseData = baseData;
        this.entity = baseData.getBaseEntityId();
    }

    public BasedataPropSetter(BasedataProp baseData, String entity) {
        this.baseData = baseData;
        this.entity = entity;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // Dispatch by runtime type: for example "1,2" goes to the multi-reference path, "1" or 1L
        // goes to a single reference, and a type outside these forms throws
        // IllegalArgumentException with the type name.
        if (value == null) {
            object.set(property, null);
        } else if (value instanceof Map) {
            Map<String, Object> keys = (Map<String, Object>) value;
            setMapRefs(object, property, keys);
        } else if (value instanceof Collection) {
            setMultiRefs(object, property, (Collection<?>) value);
        } else if (value instanceof String) {
            setStringRef(object, property, (String) value);
        } else if (value instanceof Number) {
            // A number is passed through D.l before the single-reference lookup.
            setSingleRef(object, property, D.l(value));
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("基础资料属性%1$s赋值类型不合法，实际类型：%2$s", "BasedataPropSetter_18", "sys-ricc-common"), property, value.getClass().getSimpleName()));
        }
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    private DynamicObject queryByCondition(Map<String, Object> map, String entity) {
        // An empty or null map returns null without running a query.
        if (isEmpty(map)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(map.size());
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            filters.add(new QFilter(entry.getKey(), "=", entry.getValue()));
        }
        // All entries are combined with AND as equality filters. The limit of 10 is only used to
        // tell one match from several: more than one throws with the keys listed, exactly one is
        // loaded, and none returns null.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters.toArray(new QFilter[0]), null, 10);
        if (pks.size() > 1) {
            // 根据Map给基础资料引用属性赋值出错，目标值存在多值:%s
            throw new RiccBizException(String.format(ResManager.loadKDString("根据Map给基础资料引用属性赋值出错，目标值存在多值:%s", "BasedataPropSetter_19", "sys-ricc-common"), StringUtils.join(pks, ",")));
        }
        return pks.size() == 1 ? loadSingle(pks.get(0), entity) : null;
    }

    private void setMapRefs(DynamicObject object, String property, Map<String, Object> valueMap) {
        // A map whose values are all null or "" clears the reference instead of being looked up.
        if (isEmptyMap(valueMap)) {
            object.set(property, null);
        } else {
            // Working on a copy means removing id and $default does not change the caller's map.
            Map<String, Object> entries = new HashMap<>(valueMap);
            Object id = entries.remove("id");
            Object defaultKey = entries.remove("$default");
            Map<String, Object> idMap = new HashMap<>();
            if (id != null) {
                idMap.put("id", id);
            }
            //1、根据ID取
            DynamicObject resultObj = queryByCondition(idMap, entity);
            if (resultObj != null) {
                object.set(property, resultObj);
            } else {
                //2、根据其余条件取
                resultObj = queryByCondition(entries, entity);
                if (resultObj != null) {
                    object.set(property, resultObj);
                } else {
                    //3、默认值
                    if (defaultKey != null) {
                        idMap.put("id", defaultKey);
                        resultObj = queryByCondition(idMap, entity);
                    }
                    if (resultObj != null) {
                        object.set(property, resultObj);
                    } else {
                        // 根据条件%1$s,无法在目标系统找到基础资料%2$s的ID.
                        throw new RiccBizException(String.format(ResManager.loadKDString("根据条件%1$s,无法在目标系统找到基础资料%2$s的ID.", "BasedataPropSetter_20", "sys-ricc-common"),  valueMap, property));
                    }
                }
            }
        }
    }

    private boolean isEmptyMap(Map<String, Object> valueMap) {
        // Returns true when every value is null or "", and also for a map with no entries.
        boolean isEmpty = true;
        for (Object value : valueMap.values()) {
            if (value != null && !"".equals(value)) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    private void setSingleRef(DynamicObject object, String property, Object id) {
        if (D.s(id) == null) {
            object.set(property, null);
        } else if (id instanceof Number && Long.valueOf(0L).equals(id)) {
            object.set(property, null);
        } else {
            DynamicObject obj = loadSingle(id, entity);
            object.set(property, obj);
        }
    }

    private void setStringRef(DynamicObject object, String property, String id) {
        // A comma anywhere makes the string a list: "3,4" loads records 3 and 4 into a list, while
        // "3" loads one record.
        if (id.indexOf(',') >= 0) {
            setMultiRefs(object, property, entity, id);
        } else {
            setSingleRef(object, property, id);
        }
    }

    /**
     * Elements for which D.s gives null are skipped, and the property is replaced by the new list,
     * so an empty collection leaves an empty list.
     */
    private void setMultiRefs(DynamicObject object, String property, Collection<?> value) {
        List<Object> refs = new ArrayList<>();
        for (Object id : value) {
            if (D.s(id) != null) {
                DynamicObject obj = loadSingle(id, entity);
                refs.add(obj);
            }
        }

        object.set(property, refs);
    }

    /**
     * Uses the entity argument rather than the field; setStringRef passes the field in.
     */
    private void setMultiRefs(DynamicObject object, String property, String entity, String s) {
        List<Object> refs = new ArrayList<>();
        String[] parts = s.split(",");
        for (String id : parts) {
            if (D.s(id) != null) {
                DynamicObject obj = loadSingle(id, entity);
                refs.add(obj);
            }
        }

        object.set(property, refs);
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property,
                            DynamicObject obj) {
        Object val = obj.get(property);
        if (val == null) {
            map.put(property, null);
        } else if (val instanceof DynamicObject) {
            // A referenced object is written out only when requires is non-empty; otherwise the
            // key is left out of the map.
            if (requires != null && !requires.isEmpty()) {
                DynamicObject simpleObj = (DynamicObject) val;
                // A Map selector turns the object into a nested map of the chosen properties; any
                // other selector writes only the primary key.
                if (requires.get(property) instanceof Map) {
                    Map<String, Object> childSelectors = (Map) requires.get(property);
                    map.put(property, DynamicObjectUtil.object2Map(simpleObj, childSelectors));
                } else {
                    map.put(property, simpleObj.getPkValue());
                }
            }
        } else if (val instanceof Long) {
            // A Long 0 is written as null, so a zero id and a missing reference look the same.
            map.put(property, Long.valueOf(0L).equals(val) ? null : val);
        } else if (val instanceof String) {
            map.put(property, D.s(val));
        }
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        map.put("data_type", "REF");
        map.put("data_schema", baseData.getBaseEntityId());
        map.put("is_nullable", !baseData.isMustInput());
        map.put("label", baseData.getDisplayName().toString());
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        // The entity type of the property's complex type is what the nested selector is filtered
        // against.
        IDataEntityType type = EntityMetadataCache.getDataEntityType(baseData.getComplexType().getName());
        if (value != null) {
            if (value instanceof Map) {
                recursiveSetValue(property, dbRequires, type, (Map<String, Object>) value);
            } else {
                dbRequires.put(property, value);
            }
        }
    }

    public static void recursiveSetValue(String property, Map<String, Object> dbRequires,
                                         IDataEntityType type, Map<String, Object> value) {
        Map<String, Object> subRequires = null;
        // An existing sub-map is reused, so repeated calls for one property merge their selectors
        // instead of replacing them.
        if (!dbRequires.containsKey(property)) {
            subRequires = new HashMap<>();
            dbRequires.put(property, subRequires);
        } else {
            subRequires = (Map<String, Object>) dbRequires.get(property);
        }
        SQLUtil.filterRequires(type, subRequires, value);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        try {
            return BusinessDataServiceHelper.loadSingle(pk, entityName);
        } catch (Exception e) {
            // Only a failure whose message contains the localized "may have been deleted" text is
            // rewrapped, naming the entity's display name and the key; any other exception is
            // rethrown as is.
            if (e.getMessage() != null && e.getMessage().contains(ResManager.loadKDString("可能已经被删除", "BasedataPropSetter_21", "sys-ricc-common"))) {
                String name = EntityMetadataCache.getDataEntityType(entityName).getDisplayName().getLocaleValue();
                throw new RiccBizException(String.format(
                        ResManager.loadKDString(
                                "目标系统中（%1$s）中不存在ID为（%2$s）的数据，请检查数据是否有误或数据已经被删除。%3$s",
                                "BasedataPropSetter_22", "sys-ricc-common"), name, pk, e));
            } else {
                throw e;
            }
        }
    }

    /**
     * @param targetMap         targetMap
     * @param propertyKey       propertyKey
     * @param propertyValueMap  propertyValueMap
     * @param ignorePropertyKeySet ignorePropertyKeySet
     */
    @Override
    public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
        // 获取基础资料字段的值（编码与名称集合）
        Object baseDataObj = propertyValueMap.get(propertyKey);
        // 为空直接结束
        if (baseDataObj == null) {
            // When there is no value, targetMap gets no entry for the key, rather than a null
            // entry.
            return;
        }
        // 根据编码在本环境获取基础资料
        DynamicObject baseDataVal = getBDVal(baseDataObj);
        // 将找到的基础资料值放入targetMap返回
        targetMap.put(propertyKey, baseDataVal);

    }

    /**
     * Expects the value to be a Map that holds the number property. It queries the target entity
     * by that number and loads the single match. More than one match throws with the keys listed,
     * and no match throws, asking for the base data to be imported first.
     */
    private DynamicObject getBDVal(Object baseDataObj) {
        // 基础资料编码字段
        String numberProp = baseData.getNumberProp();
        // 字段名称
        String columnName = baseData.getDisplayName().getLocaleValue();
        // 转换类型
        Map<String, Object> baseDataMap = (Map<String, Object>) baseDataObj;
        // 基础资料编码值
        String baseDataNumber = D.s(baseDataMap.get(numberProp));
        // query条件
        QFilter filter = new QFilter(numberProp, "=", baseDataNumber);
        // 根据编码查询id
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filter.toArray(), null, 10);
        DynamicObject baseDataDy = null;
        if (pks.size() > 1) {
            // 根据基础资料编码【%1$s】给名称为【%2$s】基础资料赋值出错，目标值存在多值:%3$s
            throw new RiccBizException(String.format(ResManager.loadKDString("根据基础资料编码【%1$s】给名称为【%2$s】基础资料赋值出错，目标值存在多值:%3$s", "BasedataPropSetter_23", "sys-ricc-common"), baseDataNumber, columnName, StringUtils.join(pks, ",")));
        }
        if (pks.size() == 1) {
            baseDataDy = BusinessDataServiceHelper.loadSingle(pks.get(0), entity);
            return baseDataDy;
        }
        // 根据基础资料编码【%1$s】给名称为【%2$s】基础资料赋值出错，当前环境不存在该基础资料，请先导入该基础资料。
        throw new RiccBizException(String.format(ResManager.loadKDString("根据基础资料编码【%1$s】给名称为【%2$s】基础资料赋值出错，当前环境不存在该基础资料，请先导入该基础资料。", "BasedataPropSetter_24", "sys-ricc-common"), baseDataNumber, columnName));

    }
}
