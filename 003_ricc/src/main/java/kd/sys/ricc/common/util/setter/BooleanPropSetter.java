/*
 * Copies boolean field values between objects and maps. Writes pass non-null values through D.x,
 * and reads copy the stored value as it is. The schema always reports a boolean that is neither a
 * primary key nor nullable.
 */
package kd.sys.ricc.common.util.setter;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class BooleanPropSetter implements Setter {
	
	
	@Override
    public void setObjValue(DynamicObject object, String property, Object value) {
    	// Null is written directly instead of going through D.x, so the field can be cleared.
    	if(value==null) {
    		object.set(property, null);
    	}else {
    		object.set(property, D.x(value));
    	}
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        Object val = obj.get(property);
        map.put(property, val);
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        map.put("is_primary_key", Boolean.valueOf(false));
        // Reported as not nullable whatever the property's own mandatory setting is.
        map.put("is_nullable", Boolean.valueOf(false));
        map.put("data_type", "boolean");
    }

	/**
     * @param targetMap            targetMap
     * @param propertyKey          propertyKey
     * @param propertyValueMap     propertyValueMap
     * @param ignorePropertyKeySet ignorePropertyKeySet
     */
    @Override
	public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
		// The value is copied as it is; a missing key produces a null entry.
		targetMap.put(propertyKey, propertyValueMap.get(propertyKey));
	}
}
