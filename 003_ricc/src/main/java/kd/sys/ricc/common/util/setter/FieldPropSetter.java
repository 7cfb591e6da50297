/*
 * Handles ordinary field properties: values are written and read unchanged, and setSchema builds
 * the column description with special handling for the id field.
 */
package kd.sys.ricc.common.util.setter;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.FieldProp;
import kd.sys.ricc.common.util.IscUtil;

public class FieldPropSetter implements Setter {
	private FieldProp fieldProp;
	/**
	 * Shared map key for the schema label.
	 */
	private static String label = "label";
	
	public FieldPropSetter(FieldProp fieldProp) {
		this.fieldProp = fieldProp;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		// Stores the value with no type conversion, unlike DateTimePropSetter, which converts
		// through D.t.
		object.set(property, value);
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Object val = obj.get(property);
		map.put(property, val);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("is_primary_key", fieldProp.isPrimaryKey());
		map.put("is_nullable", !fieldProp.isMustInput());
		map.put("data_type", IscUtil.formatDataType(fieldProp.getPropertyType().getSimpleName()));
		// A field named id, in any letter case, is labelled "ID", or with a localized entry-id
		// label when its parent is an entry type. It is always reported as not nullable, whatever
		// its must-input setting.
		if ("id".equalsIgnoreCase(fieldProp.getName())) {
			map.put(label, "ID");
			if (fieldProp.getParent() instanceof EntryType) {
				map.put(label, ResManager.loadKDString("分录id", "FieldPropSetter_0", "sys-ricc-common", new Object[0]));
			}
			map.put("is_nullable", Boolean.FALSE);
		} else {
			// Other fields use the display name, falling back to the property name when it is
			// null.
			map.put(label, fieldProp.getDisplayName() == null ? fieldProp.getName() : fieldProp.getDisplayName().toString());
		}
	}

	@Override
	public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
		targetMap.put(propertyKey, propertyValueMap.get(propertyKey));
	}
}
