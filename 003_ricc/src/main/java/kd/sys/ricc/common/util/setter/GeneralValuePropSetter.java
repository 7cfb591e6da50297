/*
 * Fallback setter for any data entity property: values are copied unchanged in both directions.
 */
package kd.sys.ricc.common.util.setter;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.sys.ricc.common.util.IscUtil;

/**
 * 通用属性，直接读写属性值
 */
public class GeneralValuePropSetter implements Setter {

	private IDataEntityProperty prop;

	public GeneralValuePropSetter(IDataEntityProperty prop) {
		this.prop = prop;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		// No conversion is applied, so the value must already suit the property type.
		object.set(property, value);
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Object val = obj.get(property);
		map.put(property, val);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		// The schema carries only label and data type. The label is always the property name,
		// never a display name, and no primary-key or nullable flags are written.
		map.put("label", prop.getName());
		map.put("data_type", IscUtil.formatDataType(prop.getPropertyType().getSimpleName()));
	}

	@Override
	public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
		targetMap.put(propertyKey, propertyValueMap.get(propertyKey));
	}
}
