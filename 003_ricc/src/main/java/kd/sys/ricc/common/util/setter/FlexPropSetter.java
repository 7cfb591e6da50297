/*
 * Flex-field setter that forwards object writes and map reads to a BasedataPropSetter built from
 * the same FlexProp. It describes its own schema as a reference to the flex complex type.
 */
package kd.sys.ricc.common.util.setter;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;

/**
 * 弹性域属性，取值与赋值委托给基础资料属性处理
 */
public class FlexPropSetter implements Setter {
	
	private BasedataPropSetter setter;
	private FlexProp prop;

	public FlexPropSetter(FlexProp property) {
		this.prop = property;
		// The delegate is built once here and reused by every read and write on this instance.
		this.setter = new BasedataPropSetter(property);
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		setter.setObjValue(object, property, value);
	}

	/**
	 * The extra data map is ignored, and the call reduces to the three-argument form.
	 */
	@Override
	public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data) {
		setObjValue(object, property, value);
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		setter.setMapValue(map, requires, property, obj);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		String s = prop.getComplexType().getName();
		map.put("data_type", "REF?(" + s + ")");
		// Nullable is the inverse of the must-input flag, as in the other setters.
		map.put("is_nullable", !prop.isMustInput());
		map.put("label", prop.getDisplayName().toString());
	}

	@Override
	public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
		// Copies the raw value directly, without going through the delegate.
		targetMap.put(propertyKey, propertyValueMap.get(propertyKey));
	}
}
