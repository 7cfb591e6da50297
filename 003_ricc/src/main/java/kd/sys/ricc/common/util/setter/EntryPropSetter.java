/*
 * Maps an entry, a collection of child rows in a DynamicObject, to and from lists of maps. Writing
 * merges incoming rows into the existing collection by id. Matched rows are updated, unknown or
 * absent ids create rows, and rows not mentioned are removed. Reading turns each row into a map
 * through DynamicObjectUtil.object2Map, limited by the selectors stored under the entry name in
 * requires. setSchema and setRequiresMap describe the entry and validate field selections made for
 * it.
 */
package kd.sys.ricc.common.util.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.IscUtil;
import kd.sys.ricc.exception.RiccBizException;

public class EntryPropSetter implements Setter {
	private EntryProp entryProp;

	public EntryPropSetter(EntryProp entryProp) {
		this.entryProp = entryProp;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		EntityType type = (EntityType) entryProp.getItemType();
		// The collection is looked up by the entry item type name, not by the property argument. A
		// null value clears every row, a List is merged, and any other value throws
		// RiccBizException.
		DynamicObjectCollection dCollection = object.getDynamicObjectCollection(type.getName());
		if (value == null) {
			dCollection.clear();
		} else {
			if (value instanceof List) {
				setEntryValues(object, property, (List<Map<String, Object>>) value, type, dCollection);
			} else {
				throw new RiccBizException(String.format(ResManager.loadKDString( "分录属性:%1$s的值必须为集合。值:%2$s ", "EntryPropSetter_14", "sys-ricc-common", new Object[0]), property, value));
			}
		}
	}

	/**
	 * @param object 主单据体
	 * @param property 分录名
	 * @param value 分录数据
	 * @param type 分录的类型
	 * @param dCollection 分录dco
	 */
	private void setEntryValues(DynamicObject object, String property, List<Map<String, Object>> value, EntityType type, DynamicObjectCollection dCollection) {

		// 建立map 容器
		Map<String , DynamicObject> mappings = new HashMap<>();
		// Every current row starts in mappings, keyed by the string form of its primary key. Rows
		// matched by incoming data are taken out, and whatever remains at the end is deleted.
		Iterator<?> iter = dCollection.iterator();
		while(iter.hasNext()) {
			DynamicObject r = (DynamicObject) iter.next();
			mappings.put(r.getPkValue().toString(), r);
		}

		iter = value.iterator();
		// 遍历分录数据
		while (iter.hasNext()) {
			Map<String, Object> tempMap = (Map<String, Object>) iter.next();

			// 获取对应分录记录的id
			Object id =tempMap.get("id");
			// 分录记录更新或新增
			if (id != null) {
				// 获取分录集合中，对应id的dco
				DynamicObject existObj = getExistDynamicObject(dCollection, id);
				// Example: with existing rows 1, 2 and 3, incoming [{id:2}, {id:5}, {}] updates
				// row 2, adds a row with id 5 and a row without an id, then removes rows 1 and 3.
				if (existObj != null) {
					mappings.remove(existObj.getPkValue().toString());
					DynamicObjectUtil.setDynamicObjectValues(existObj, type.getProperties(), tempMap);
				} else {
					// An id not found among existing rows creates a new row carrying that given
					// id.
					DynamicObject newObject = new DynamicObject(type);
					newObject.set("id", id);
					DynamicObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap);
					dCollection.add(newObject);
				}
			} else {
				// 新增分录记录的dco
				DynamicObject existObj = new DynamicObject(type);
				// 给新分录行赋值
				DynamicObjectUtil.setDynamicObjectValues(existObj, type.getProperties(), tempMap);
				// 将整行实体数据添加到分录中
				dCollection.add(existObj);
			}
		}
		// 删除之前不属于本次数据集合
		iter = mappings.values().iterator();
		// Rows added in the loop were never put into mappings, so only old, unmatched rows are
		// removed here.
		while(iter.hasNext()) {
			DynamicObject r = (DynamicObject) iter.next();
			dCollection.remove(r);
		}
		// 赋值分录
		object.set(property, dCollection);
	}

	/**
	 * Compares string forms, so a Long 5 matches a row whose id reads "5", and returns null when
	 * nothing matches. It scans the whole collection once for each incoming row that has an id.
	 */
	public DynamicObject getExistDynamicObject(DynamicObjectCollection dCollection, Object id) {
		Iterator<DynamicObject> iter = dCollection.iterator();
		while (iter.hasNext()) {
			DynamicObject obj = iter.next();
			if (obj.getString("id").equals(id.toString())) {
				return obj;
			}
		}
		return null;
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		// Selectors are taken from requires under the entry name only when requires is non-empty.
		// Otherwise an empty map is passed to object2Map.
		DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection(entryProp);
		List<Map<String, Object>> objects = new ArrayList<>();
		Map<String, Object> childSelectors = new HashMap<>();
		if (requires != null && !requires.isEmpty()) {
			// The id selector is put into the very sub-map held by requires, so the caller sees
			// that addition.
			childSelectors = (Map<String, Object>) requires.get(property);
			// id 字段必须返回
			childSelectors.put("id", "1");
		}
		Iterator<DynamicObject> iter = dynamicObjectCollection.iterator();
		while (iter.hasNext()) {
			DynamicObject object = iter.next();
			objects.add(DynamicObjectUtil.object2Map(object, childSelectors));
		}
		map.put(property, objects);
	}

	@Override
	public void setSchema(Map<String, Object> map,String parentEntityName,String property) {
		map.put("data_type", "ENTRIES");
		// Only the part before the first '.' is kept, so "bill.entry" becomes "bill" and
		// data_schema hashes "bill." plus the entry name. A leading '.' at index 0 is not
		// stripped.
		int i = parentEntityName.indexOf('.');
		if (i > 0) {
			parentEntityName = parentEntityName.substring(0, i);
		}
		map.put("data_schema", IscUtil.mur32(parentEntityName + "." + entryProp.getName()));
		map.put("is_nullable", !entryProp.isEntryMustInput());
		// When the display name contains a particular localized word, a fixed localized label
		// replaces it.
		if (entryProp.getDisplayName().toString().contains(ResManager.loadKDString("单据", "EntryPropSetter_15", "sys-ricc-common", new Object[0]))) {
			map.put("label", ResManager.loadKDString("分录", "EntryPropSetter_16", "sys-ricc-common", new Object[0]));
		} else {
			map.put("label", entryProp.getDisplayName().toString());
		}
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		IDataEntityType type = entryProp.getItemType();
		Object value = requires.get(property);
		// A missing selection is ignored. A Map of child fields is handed to
		// BasedataPropSetter.recursiveSetValue with the entry item type. Any non-map value throws
		// IllegalArgumentException, because fields must be named in entry.field form.
		if (value != null) {
			if (value instanceof Map) {
				BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map<String, Object>) value);
			} else {
				String text = String.format(ResManager.loadKDString( "分录“%1$s”的取值不能仅指定分录名称，"
						+ "正确的设置格式是“%2$s.分录字段名”，例如：%3$s.id。", "EntryPropSetter_17", "sys-ricc-common", new Object[0]), property, property, property);
				throw new IllegalArgumentException(text);
			}
		}
	}

	@Override
	public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
		// With no value under the key, targetMap gets nothing; otherwise the value must be a Map.
		Object entryObj = propertyValueMap.get(propertyKey);
		if (entryObj == null) {
			return;
		}
		DynamicObjectType dynamicCollectionItemPropertyType = entryProp.getDynamicCollectionItemPropertyType();
		Map<String, Object> entryPropertyValueMap = (Map<String, Object>) entryObj;
		Map<String, Object> entryMap = new HashMap<>(16);
		// The nested map is placed in targetMap first, then DynamicObjectUtil fills it using the
		// entry item type.
		targetMap.put(propertyKey, entryMap);
		DynamicObjectUtil.setMapValByPropertyVal(dynamicCollectionItemPropertyType, entryMap, entryPropertyValueMap, ignorePropertyKeySet);
	}
}
