/*
 * Maps a multi-type basedata field, where the entity of the referenced record is named by a
 * sibling type property, between DynamicObject form, plain maps and schema entries. Writes read
 * the type from the same input map that carries the value, then hand the work to a
 * BasedataPropSetter built for that type. Reads return either the primary key or a map of
 * requested fields loaded for the type. The three-argument setObjValue always throws, so callers
 * must use the four-argument form that passes the row data. The schema marks the field as
 * REF?(typePropName).
 */
package kd.sys.ricc.common.util.setter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.IscUtil;
import kd.sys.ricc.exception.RiccBizException;

public class ItemClassPropSetter  implements Setter {
    private ItemClassProp baseData;
    /**
     * Name of the sibling property whose value names the referenced entity; it is captured once
     * from baseData in the constructor.
     */
    private String typePropName;

    public ItemClassPropSetter(ItemClassProp baseData) {
        this.baseData = baseData;
        this.typePropName = baseData.getTypePropName();
        Assert.notNull(String.format(ResManager.loadKDString("%1$s多类型基础资料%2$s关联属性不能为空","ItemClassPropSetter_7","sys-ricc-common"),typePropName, baseData.getName()));
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value,Map<String, Object> data) {
        // The type is looked up in the same row data that carries the value, so the type column
        // must travel with the field being set.
        String classType = D.s(data.get(typePropName));
        // A missing type is accepted only when the value is also null, so clearing the field needs
        // no type; for example a value of 100 with no type entry throws.
        if (classType == null && value != null) {
            throw new RiccBizException(String.format(ResManager.loadKDString("多选基础资料%s类型字段未赋值，请检查.",
                "ItemClassPropSetter_8","sys-ricc-common"), typePropName));
        }
        // A new BasedataPropSetter is built on every call because the target entity can differ
        // from row to row.
        BasedataPropSetter setter = new BasedataPropSetter(baseData, classType);
        setter.setObjValue(object, property, value);
    }
    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // Always throws, because without the data map there is no way to find the type.
        throw new UnsupportedOperationException(ResManager.loadKDString("请调用setObjValue(DynamicObject object, String " +
            "property, Object value, Map<String, Object> data)方法.","ItemClassPropSetter_9","sys-ricc-common"));
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        Object value = obj.get(property);
        // The type is read from the object itself here, unlike setObjValue, which reads it from
        // the incoming data map.
        String classType = D.s(obj.get(typePropName));//动态对象的基础资料类型
        if (value == null) {
            map.put(property, null);
        } else if (value instanceof DynamicObject) {
            // When requires holds a nested Map for this property, the loaded object is flattened
            // to those sub-fields; otherwise only its primary key is written.
            if(!isEmpty(requires) && requires.get(property) instanceof Map){
                map.put(property, DynamicObjectUtil.object2Map((DynamicObject)value, (Map)requires.get(property)));
            }else{
                map.put(property, ((DynamicObject)value).getPkValue());
            }
        } else {
            // A value that is not yet a DynamicObject, such as a raw id, is resolved through
            // loadRefValue.
            map.put(property, loadRefValue(classType,value, isEmpty(requires) ? null : requires.get(property)));
        }
    }
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
    /**
     * Returns null for an empty id, and the id itself when no nested field map is requested. It
     * returns {"id": id} when the type is unknown; otherwise it loads the record of entity
     * classType with only the required fields and converts it to a map.
     */
    private Object loadRefValue(String classType,Object id, Object requireFields) {
        if (IscUtil.isEmpty(id)) {
            return null;
        }
        if (requireFields instanceof Map) {
            // Without a type there is no entity to load from, so only the id is returned, wrapped
            // in a map.
            if ( classType == null) {
                Map<String, Object> data = new HashMap(8);
                data.put("id", id);
                return data;
            }
            // The select list is built from the requested fields of the resolved type, so only
            // those columns are loaded.
            String fields = SQLUtil.toPlainRequires(classType, (String) null, (Map)requireFields);
            DynamicObject ref = BusinessDataServiceHelper.loadSingle(id, classType, fields);
            return DynamicObjectUtil.object2Map(ref, (Map)requireFields);
        } else {
            return id;
        }
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        String propName = baseData.getTypePropName();
        // data_type refers to the type property, so readers of the schema learn that the
        // referenced entity comes from that field's value.
        map.put("data_type", "REF?("+propName+")");
        map.put("is_nullable", !baseData.isMustInput());
        map.put("label", baseData.getDisplayName().toString());
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        if (value != null) {
            // Only the marker 1 is recorded, whatever nested shape requires has; the nested fields
            // are resolved per type later, in loadRefValue.
            dbRequires.put(property, 1);
        }
    }

    @Override
    public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
        Object itemBaseDataObj = propertyValueMap.get(propertyKey);

        // An absent value leaves targetMap untouched.
        if (itemBaseDataObj == null) {
            return;
        }

        String typePropName = baseData.getTypePropName();

        Object typePropValue = propertyValueMap.get(typePropName);

        // A value with no type cannot be resolved to an entity, so this throws.
        if (typePropValue == null) {
            String error = String.format(ResManager.loadKDString("给名称为【%2$s】多类别基础资料赋值出错，基础资料类型为空。", "ItemClassPropSetter_11", "sys-ricc-common"), typePropName, baseData.getDisplayName().getLocaleValue());
            throw new RiccBizException(error);
        }

        String itemType = propertyValueMap.get(typePropName).toString();

        // This delegates the same way as setObjValue, but the type here is the toString of the map
        // value.
        BasedataPropSetter setter = new BasedataPropSetter(baseData, itemType);
        setter.setMapValByPropertyVal(targetMap, propertyKey, propertyValueMap, ignorePropertyKeySet);
    }
}
