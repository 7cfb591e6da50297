/*
 * Setter for locale properties where reading, writing and schema description all throw
 * UnsupportedOperationException, so such properties cannot go through these calls.
 */
package kd.sys.ricc.common.util.setter;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicLocalePropertySetter implements Setter {

	public DynamicLocalePropertySetter(IDataEntityProperty entityProperty) {
	}


	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Leaves targetMap untouched, so the key is simply absent from the result.
	 */
	@Override
	public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {

	}
}
