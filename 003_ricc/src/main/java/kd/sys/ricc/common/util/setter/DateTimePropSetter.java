/*
 * Bridges a date-time property of a DynamicObject with plain maps. Incoming values are normalised
 * to Timestamp through D.t, outgoing values are copied unchanged, and setSchema describes the
 * property from its DateTimeProp metadata.
 */
package kd.sys.ricc.common.util.setter;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.sys.ricc.common.util.IscUtil;

public class DateTimePropSetter implements Setter {
	private DateTimeProp dTimeProp;
	
	public DateTimePropSetter(DateTimeProp dTimeProp) {
		this.dTimeProp = dTimeProp;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		// Strings, Doubles and Longs are converted first, so the object receives only a Timestamp
		// or null. Unparsable text raises RiccBizException.
		object.set(property, D.t(value));
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Object val = obj.get(property);
		map.put(property, val);
	}

	@Override
	public void setSchema(Map<String, Object> map,String parentEntityName,String property) {
		map.put("is_primary_key", dTimeProp.isPrimaryKey());
		map.put("is_nullable", !dTimeProp.isMustInput());
		map.put("data_type", IscUtil.formatDataType(dTimeProp.getPropertyType().getSimpleName()));
		// The display name is preferred; the property name is used only when it is null.
		map.put("label", dTimeProp.getDisplayName() == null ? dTimeProp.getName() : dTimeProp.getDisplayName().toString());

	}

	@Override
	public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
		targetMap.put(propertyKey, propertyValueMap.get(propertyKey));
	}
}
