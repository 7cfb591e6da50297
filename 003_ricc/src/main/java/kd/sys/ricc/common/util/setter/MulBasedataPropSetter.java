/*
 * Converts between the entry rows of a multi-select basedata field, where each row holds the
 * referenced object under "fbasedataid", and plain values. setObjValue turns any input into an
 * array. setRefs then either treats map elements as lookup conditions (loadFromMap) or treats
 * elements as ids that are loaded from cache and checked by checkExistedId; either way the
 * existing rows are cleared and rebuilt. setMapValue goes the other way and yields a list of maps
 * holding "id" or the required fields. setMapValByPropertyVal resolves records by number code,
 * reports all missing numbers in one exception, and puts a new collection into the target map.
 */
package kd.sys.ricc.common.util.setter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.IscUtil;
import kd.sys.ricc.exception.RiccBizException;

public class MulBasedataPropSetter implements Setter {
    private MulBasedataProp mulBasedataProp;

    public MulBasedataPropSetter(MulBasedataProp mulBasedataProp) {
        this.mulBasedataProp = mulBasedataProp;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        if (value == null) {
            object.set(property, null);
        } else if (value instanceof DynamicObjectCollection) {
            object.set(property, value);
        } else if (value instanceof List) {
            setRefs(object, property, ((List<?>)value).toArray());
        } else if (value instanceof Object[]) {
            setRefs(object, property, (Object[])((Object[])value));
        } else {
            // A single scalar is wrapped as a one-element array, so it is treated as one id.
            setRefs(object, property, new Object[]{value});
        }
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Rows are cleared first, so an empty array leaves the field empty. The first element decides
     * the mode: Map elements are lookup conditions, and anything else is an id.
     */
    private void setRefs(DynamicObject object, String property, Object[] values) {
        DynamicObjectCollection rows = object.getDynamicObjectCollection(property);
        rows.clear();

        if (!isEmpty(values)) {
            // The row type's "fbasedataid" property holds the referenced basedata, and its complex
            // type gives the entity to load from.
            BasedataProp bdProp = (BasedataProp)rows.getDynamicObjectType().getProperties().get("fbasedataid");
            BasedataEntityType refType = (BasedataEntityType)bdProp.getComplexType();
            Map map;
            if (values[0] instanceof Map) {
                map = this.loadFromMap(values, bdProp);
            } else {
                Object[] ids = this.formatIdArray(values, bdProp);
                map = BusinessDataServiceHelper.loadFromCache(ids, refType);
                // Throws unless every requested id came back from the cache load.
                this.checkExistedId(ids, refType, map);
            }

            // Rows are built from the map's values, so they follow the map's iteration order
            // rather than input order; ids that resolve to the same key yield a single row.
            Iterator iterator = map.values().iterator();

            while(iterator.hasNext()) {
                DynamicObject bdObj = (DynamicObject)iterator.next();
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                bdProp.setValue(row, bdObj);
                rows.add(row);
            }
        }

    }

    /**
     * For each map element, "id" is tried first, then the remaining entries as equality filters
     * that must match exactly one record, then the "$default" id as a fallback. For example,
     * {"number":"A01","$default":5} with no A01 match loads record 5 if it exists and throws
     * otherwise.
     */
    private Map<Object, DynamicObject> loadFromMap(Object[] params, BasedataProp bdProp) {
        Map<Object, DynamicObject> map = new HashMap(params.length);
        Object[] paramArray = params;
        int length = params.length;

        for(int index = 0; index < length; ++index) {
            Object filter = paramArray[index];
            // Mixing maps and ids throws, because the mode was already chosen from the first
            // element.
            if (!(filter instanceof Map)) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("当前多选基础资料赋值'%s'不是Map格式，与第一个不一致，请修改。", "MulBasedataPropSetter_19", "sys-ricc-common"), filter));
            }

            // A map whose values are all null or "" is skipped and adds no row.
            if (!this.isEmptyMap((Map)filter)) {
                // The map is copied so that removing "id" and "$default" does not alter the
                // caller's map.
                Map<String, Object> temp = new HashMap((Map)filter);
                String entity = bdProp.getBaseEntityId();
                Object id = this.formatId(bdProp, temp.remove("id"));
                Object defaultValue = this.formatId(bdProp, temp.remove("$default"));
                // Filters are built after the removals, so only the remaining keys become
                // conditions.
                QFilter[] filters = this.prepareFilters(temp);
                DynamicObject object;
                // An id that does not exist is not an error by itself; it falls through to the
                // filters and then the default.
                if (id != null && QueryServiceHelper.exists(entity, id)) {
                    object = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
                    map.put(id, object);
                } else if (!temp.isEmpty() && QueryServiceHelper.exists(entity, filters)) {
                    Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(entity, filters);
                    int count = objects.size();
                    // More than one match throws with the count, because a condition has to pick a
                    // single record.
                    if (count != 1) {
                        throw new RiccBizException(String.format(ResManager.loadKDString("根据条件%1$s在实体%2$s中查到%3$s条记录。", "MulBasedataPropSetter_20", "sys-ricc-common"), temp, entity, count));
                    }

                    map.putAll(objects);
                } else {
                    // The default id is the last resort; if it is absent or unknown, the element
                    // fails.
                    if (defaultValue == null || !QueryServiceHelper.exists(entity, defaultValue)) {
                        throw new RiccBizException(String.format(ResManager.loadKDString("根据条件%1$s在实体%2$s中查询不到记录", "MulBasedataPropSetter_23", "sys-ricc-common"), temp, entity));
                    }

                    object = BusinessDataServiceHelper.loadSingleFromCache(defaultValue, entity);
                    map.put(defaultValue, object);
                }
            }
        }

        return map;
    }

    /**
     * Also returns true for a map with no entries.
     */
    private boolean isEmptyMap(Map<String, Object> valueMap) {
        boolean isEmpty = true;
        Iterator iterator = valueMap.values().iterator();

        while(iterator.hasNext()) {
            Object value = iterator.next();
            if (value != null && !"".equals(value)) {
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    private Object[] formatIdArray(Object[] values, BasedataProp bdProp) {
        // The id kind is chosen once from whether the referenced id property is a LongProp, then
        // applied to every element.
        boolean isLong = bdProp.getRefIdProp() instanceof LongProp;
        Object[] ids = new Object[values.length];

        for(int i = 0; i < values.length; ++i) {
            ids[i] = isLong ? D.l(values[i]) : D.s(values[i]);
        }

        return ids;
    }

    private Object formatId(BasedataProp bdProp, Object id) {
        // Only a non-null id under a LongProp goes through D.l; a null id goes through D.s.
        return id != null && bdProp.getRefIdProp() instanceof LongProp ? D.l(id) : D.s(id);
    }

    /**
     * Builds one equality filter per remaining key; all of them are passed together to exists and
     * loadFromCache.
     */
    private QFilter[] prepareFilters(Map<String, Object> map) {
        QFilter[] filters = new QFilter[map.size()];
        int i = 0;

        Iterator iterator = map.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry)iterator.next();
            String key = D.s(entry.getKey());
            filters[i++] = new QFilter(key, "=", entry.getValue());
        }

        return filters;
    }

    /**
     * An empty result throws and lists every requested id. Otherwise each requested id must appear
     * among the loaded map's keys.
     */
    private void checkExistedId(Object[] values, BasedataEntityType refType, Map<Object, DynamicObject> map) {
        if (map.isEmpty()) {
            throw new RiccBizException(String.format(ResManager.loadKDString("实体%1$s中不存在id=%2$s的记录!", "MulBasedataPropSetter_22", "sys-ricc-common"), refType.getName(), Arrays.toString(values)));
        } else {
            Set<Object> keys = map.keySet();
            int dbType = refType.getPrimaryKey().getDbType();
            Object[] idArray = values;
            int length = values.length;

            for(int index = 0; index < length; ++index) {
                Object id = idArray[index];
                Object realId = id;
                // For these two key db types, the id is passed through D.l before the key lookup
                // so that it matches the type of the map's keys.
                if (dbType == -5 || dbType == 4) {
                    realId = D.l(id);
                }

                if (!keys.contains(realId)) {
                    throw new RiccBizException(String.format(ResManager.loadKDString("实体%1$s中不存在id=%2$s的记录!", "MulBasedataPropSetter_22", "sys-ricc-common"), refType.getName(), Arrays.toString(values)));
                }
            }

        }
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        // Reads and writes under the prop's own name, while requires is looked up by the property
        // argument. A value that is not a collection leaves map unchanged.
        String name = this.mulBasedataProp.getName();
        Object val = obj.get(name);
        if (val instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection)val;
            List<Map<String,Object>> refs = new ArrayList(c.size());
            Iterator iterator = c.iterator();

            while(iterator.hasNext()) {
                DynamicObject d = (DynamicObject)iterator.next();
                Object value = d.get("fbasedataid");
                Map<String,Object> baseDateMap = new HashMap<>();
                // A loaded object becomes either a field map taken from requires or {"id": pk}; a
                // raw value becomes {"id": value}.
                if (value instanceof DynamicObject) {
                    DynamicObject oneVal = (DynamicObject) value;
                    if(requires != null && requires.get(property) instanceof Map){
                        Map<String,Object> childSelectors = (Map<String,Object>)requires.get(property);
                        baseDateMap = DynamicObjectUtil.object2Map(oneVal, childSelectors);
                    }else{
                        baseDateMap.put("id",oneVal.getPkValue());
                    }
                    refs.add(baseDateMap);
                } else {
                    baseDateMap.put("id",value);
                    refs.add(baseDateMap);
                }
            }

            map.put(name, refs);
        }
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        // data_type is derived from the simple class name of the property type through IscUtil.
        map.put("data_type",IscUtil.formatDataType(mulBasedataProp.getPropertyType().getSimpleName()));
        //将被引用单据ID做为data_schema值
        map.put("data_schema", mulBasedataProp.getBaseEntityId());
        map.put("is_nullable", !mulBasedataProp.isMustInput());
        map.put("label", mulBasedataProp.getDisplayName()!=null?mulBasedataProp.getDisplayName().toString():"");
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        // The referenced complex type's metadata is looked up before the null check, so it is
        // fetched even when nothing is requested.
        IDataEntityType type = EntityMetadataCache.getDataEntityType(mulBasedataProp.getComplexType().getName());

        if (value != null) {
            if (value instanceof Map) {
                // A nested map is expanded into sub-fields by
                // BasedataPropSetter.recursiveSetValue; any other non-null value is copied as it
                // is.
                BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map<String, Object>)value);
            } else {
                dbRequires.put(property, value);
            }
        }
    }

    @Override
    public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
        Object mulBaseDataObj = propertyValueMap.get(propertyKey);

        if (mulBaseDataObj == null) {
            return ;
        }

        String columnName = mulBasedataProp.getDisplayName().getLocaleValue();

        String numberProp = this.mulBasedataProp.getNumberProp();

        // The value must be a list of maps, each with a non-null entry under numberProp, because
        // toString is called on it.
        List<Map<String, Object>> propertyValList = (List<Map<String, Object>>) mulBaseDataObj;

        List<String> numberList = new ArrayList<>(propertyValList.size());

        QFilter[] qFilters = new QFilter[propertyValList.size()];

        for (int i = 0; i < propertyValList.size(); i++) {
            Map<String, Object> oneValMap = propertyValList.get(i);
            String number = oneValMap.get(numberProp).toString();
            qFilters[i] = new QFilter(numberProp, "=", number);
            numberList.add(oneValMap.get(numberProp).toString());
        }

        // A single "in" filter loads every referenced record in one call.
        QFilter qFilterIn = new QFilter(numberProp, "in", numberList);

        Map<Object, DynamicObject> baseDataDynamics = BusinessDataServiceHelper.loadFromCache(this.mulBasedataProp.getBaseEntityId(), qFilterIn.toArray());

        StringBuilder errorInfo = new StringBuilder();

        // Each requested number is checked against the loaded records, and messages pile up so one
        // exception lists them all; for example, with [A,B] where only A is found, a single
        // message names B.
        for (String numberVal : numberList) {
            boolean isExist = false;
            for (DynamicObject value : baseDataDynamics.values()) {
                // The comparison reads numberProp, the same field the query filtered on.
                if (numberVal.equals(value.getString(numberProp))) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                errorInfo.append(String.format(ResManager.loadKDString("根据基础资料编码【%1$s】给名称为【%2$s】基础资料赋值出错，当前环境不存在该基础资料，请先导入该基础资料。"
                        , "MulBasedataPropSetter_24", "sys-ricc-common"), numberVal, columnName));
            }
        }

        if (errorInfo.length() > 0) {
            throw new RiccBizException(errorInfo.toString());
        }

        // A new collection is built from the item property type, not taken from an existing
        // object.
        DynamicObjectCollection baseDataCollection = new DynamicObjectCollection(this.mulBasedataProp.getDynamicCollectionItemPropertyType(), null);

        baseDataCollection.clear();

        // One row is added per loaded record, so a number repeated in the input gives one row for
        // each record the loader returns.
        for (DynamicObject value : baseDataDynamics.values()) {
            DynamicObject newRow = new DynamicObject(baseDataCollection.getDynamicObjectType());
            newRow.set("fbasedataid", value);
            baseDataCollection.add(newRow);
        }

        targetMap.put(propertyKey, baseDataCollection);
    }
}
