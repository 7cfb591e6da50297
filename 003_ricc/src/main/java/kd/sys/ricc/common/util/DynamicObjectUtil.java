/*
 * Converts between platform DynamicObject entities and plain maps keyed by property name, and
 * copies values from one entity to another. Each conversion walks an entity type's property
 * collection and hands each property to a Setter from PropSetterFactory. The setters hold the
 * per-type handling. This class picks which properties take part, adds the "$id" and "$pk" keys on
 * the map side, and wraps any setter failure in a RiccBizException with a localized message. It
 * can also build a template map of empty defaults, recursing into entry properties, and copy
 * entities by property name with optional ignore and rename rules, rebuilding entry rows
 * recursively.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.sys.ricc.common.util.setter.PropSetterFactory;
import kd.sys.ricc.common.util.setter.Setter;
import kd.sys.ricc.exception.RiccBizException;

/**
 * DynamicObject工具类
 */
public class DynamicObjectUtil {

  /**
   * Private so the class is not instantiated; every member is static.
   */
  private DynamicObjectUtil() {
  }

  /**
   * 给DynamicObject设置数据
   *
   * @param obj 要设置数据的obj
   * @param properties DataEntityPropertyCollection 对象属性集合
   * @param map 值
   * @return DynamicObject 返回赋值后的对象
   */
  public static DynamicObject setDynamicObjectValues(
      DynamicObject obj, DataEntityPropertyCollection properties, Map<String, Object> map) {
    // 遍历属性
    for (IDataEntityProperty property : properties) {
      String propName = property.getName();
      // Values are looked up by property name, so map keys that match no property are never read
      // here. A property whose value ObjectUtils treats as empty is skipped and left untouched on
      // obj.
      Object val = map.get(propName);
      if (ObjectUtils.isEmpty(val)) {
        continue;
      }
      // A new setter is made for each property, and it receives the whole map as well as the
      // single value.
      Setter setter = PropSetterFactory.createSetter(property);
      try {
        setter.setObjValue(obj, propName, val, map);
      } catch (Exception e) {
        // The first failure ends the loop. Properties set before it stay set on obj, and the
        // message names the field, the value and the cause.
        String msg = ResManager.loadKDString("给字段%1$s 赋值%2$s，出错，原因：%3$s", "DynamicObjectUtil_8", "sys-ricc-common");
        throw new RiccBizException(String.format(msg, propName, val, e.getMessage()), e);
      }
    }
    // The instance passed in is returned, changed in place.
    return obj;
  }

  /**
   * 将DynamicObject转为Map，只转换requires中包含的字段；requires为空时转换全部字段
   *
   * @param dynamicObject 原始dynamicObject
   * @param requires 要添加的字段
   * @return Map<String, Object> 返回对象的Map形式
   */
  public static Map<String, Object> object2Map(
      DynamicObject dynamicObject, Map<String, Object> requires) {

    // A null or empty requires means every property is converted, through the one-argument
    // overload.
    if (null == requires || requires.isEmpty()) {
      return object2Map(dynamicObject);
    }
    Map<String, Object> objectMap = new HashMap<>();
    if (dynamicObject != null) {
      // The primary key value goes under "$id" and the constant "id" under "$pk". Both are added
      // even when requires names neither.
      objectMap.put("$id", dynamicObject.getPkValue());
      objectMap.put("$pk", "id");
      // 获取DynamicObject的所有字段
      DataEntityPropertyCollection properties =
          dynamicObject.getDataEntityType().getProperties();
      // 循环所有字段
      for (IDataEntityProperty property : properties) {
        String name = property.getName();
        // 如果要翻译的字段包括该字段，直接添加
        if (requires.containsKey(name) && !"multilanguagetext".equals(name)) {
          Setter setter = PropSetterFactory.createSetter(property);

          try {
            setter.setMapValue(objectMap, requires, name, dynamicObject);
          } catch (Exception e) {
            String message = ResManager.loadKDString("给map字段%1$s赋值出错%2$s", "DynamicObjectUtil_9", "sys-ricc-common");
            throw new RiccBizException(String.format(message, name, e.getMessage()), e);
          }
        }
      }
    }

    // A null dynamicObject yields an empty map, not null.
    return objectMap;
  }

  /**
   * 将DynamicObject的全部字段转为Map
   *
   * @param o object
   * @return Map<String, Object>
   */
  public static Map<String, Object> object2Map(DynamicObject o) {
    Map<String, Object> objectMap = new HashMap<>();
    if (o != null) {
      objectMap.put("$id", o.getPkValue());
      objectMap.put("$pk", "id");
      DataEntityPropertyCollection properties = o.getDataEntityType().getProperties();
      for (IDataEntityProperty property : properties) {
        String name = property.getName();
        // This is the same exclusion the filtered overload makes.
        if ("multilanguagetext".equals(name)) {
          continue;
        }
        Setter setter = PropSetterFactory.createSetter(property);
        try {
          setter.setMapValue(objectMap, null, name, o);
        } catch (Exception e) {
          String msg =
              ResManager.loadKDString("给map字段%1$s赋值出错!%2$s", "DynamicObjectUtil_9", "sys-ricc-common");
          throw new RiccBizException(String.format(msg, name, e.getMessage()), e);
        }
      }
    }

    return objectMap;
  }

  /**
   * 获取 DataEntityPropertyCollection 的map形式默认值
   *
   * @param properties 实体属性集合
   * @return map key 字段标识，value 字段默认值
   */
  public static Map<String, Object> getDefaultPropertyMap(DataEntityPropertyCollection properties) {
    // The map is presized to the property count. Locale and attachment properties get no key.
    Map<String, Object> propertyMap = new HashMap<>(properties.size());
    for (IDataEntityProperty property : properties) {
      String propertyKey = property.getName();
      // 基础资料，对应DynamicObject
      if ((property instanceof ItemClassProp || property instanceof BasedataProp)
          && !(property instanceof FlexProp)) {
        // Flex properties are excluded here even when they are also basedata, so they fall to the
        // empty-string branch below. Example: a basedata property "currency" whose number property
        // is "number" maps to {"number": "", "name": ""}. If the number property is itself "name",
        // the inner map has one key.
        Map<String, Object> baseDataMap = new HashMap<>(2);
        // 编号字段
        String numberProp = ((BasedataProp) property).getNumberProp();
        baseDataMap.put(numberProp, "");
        baseDataMap.put("name", "");
        propertyMap.put(propertyKey, baseDataMap);
      } else if (property instanceof MulBasedataProp) {
        // 多选基础资料
        Map<String, Object> mulBaseDataMap = new HashMap<>(2);
        String numberProp = ((MulBasedataProp) property).getNumberProp();
        mulBaseDataMap.put(numberProp, "");
        mulBaseDataMap.put("name", "");
        propertyMap.put(propertyKey, mulBaseDataMap);
      } else if (property instanceof EntryProp) {
        // 分录：同实体字段
        DataEntityPropertyCollection entryProperties =
            ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
        // Entry defaults are a single map of the row's fields, built by recursion, not a list of
        // rows.
        Map<String, Object> entryMap = getDefaultPropertyMap(entryProperties);
        propertyMap.put(propertyKey, entryMap);
      } else if (property instanceof FlexProp) {
        // 辅助属性
        propertyMap.put(propertyKey, "");
      } else if (property instanceof DynamicLocaleProperty || property instanceof AttachmentProp) {
        // 附件
        // 多语言字段
        // 系统自带的不做处理
      } else {
        // Every property not matched above defaults to the empty string.
        propertyMap.put(propertyKey, "");
      }
    }
    return propertyMap;
  }

  /**
   * 根据实体字段映射关系，将原始值转换对应目的值 (包含特殊字段判断)
   *
   * @param entityType 目的地实体类型
   * @param targetMap 目的地实体值
   * @param propertyValueMap 原对应值 key：原字段 value：原实体
   * @param ignorePropertyKeySet 忽略字段
   */
  public static void setMapValByPropertyVal(
      DynamicObjectType entityType,
      Map<String, Object> targetMap,
      Map<String, Object> propertyValueMap,
      Set<String> ignorePropertyKeySet) {
    // 目的地 - 主体属性字段
    DataEntityPropertyCollection orgProperties = entityType.getProperties();
    // The loop runs over the destination type's properties, so keys in propertyValueMap with no
    // matching destination property are not visited. ignorePropertyKeySet must not be null,
    // because contains is called on it directly.
    for (IDataEntityProperty property : orgProperties) {
      // 原字段
      String propertyKey = property.getName();
      if (ignorePropertyKeySet.contains(propertyKey)) {
        // 忽略字段
        continue;
      }

      Setter setter = PropSetterFactory.createSetter(property);
      try {
        setter.setMapValByPropertyVal(
                targetMap, propertyKey, propertyValueMap, ignorePropertyKeySet);
      } catch (Exception e) {
        // The display name may be null. In that case the message shows an empty column name beside
        // the property key.
        LocaleString displayName = property.getDisplayName();
        String columnName = "";
        if(displayName!=null){
          columnName = property.getDisplayName().getLocaleValue();
        }
        String Error = String.format(ResManager.loadKDString("给字段%1$s(%2$s)赋值出错 %3$s", "DynamicObjectUtil_10", "sys-ricc-common"),columnName,propertyKey,e.getMessage());
        throw new RiccBizException(Error,e);
      }
    }
  }

  /**
   * fromObj复制到toObj中(相同字段复制(包括分录))
   *
   * @param fromObj from
   * @param toObj to
   */
  public static void copy(DynamicObject fromObj, DynamicObject toObj) {
    // With no ignore set and no renames, each property present by name on both sides is copied,
    // except the target's primary key.
    copy(fromObj, toObj, null, null);
  }

  /**
   * fromObj复制到toObj中(相同字段复制(忽略,自定义对应字段)(包括分录))
   *
   * @param fromObj from
   * @param toObj to
   */
  public static void copy(
      DynamicObject fromObj,
      DynamicObject toObj,
      Set<String> ignoreKeys,
      Map<String, String> transKeyMap) {
    // Nothing is changed when either object is null or either type has no properties.
    if (fromObj == null || toObj == null) {
      return;
    }
    DataEntityPropertyCollection fromPros = fromObj.getDataEntityType().getProperties();
    if (fromPros == null || fromPros.size() == 0) {
      return;
    }
    DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
    if (toPros == null || toPros.size() == 0) {
      return;
    }
    // These name sets let the loop below check membership on both sides.
    HashSet<String> fromPsSet = new HashSet<>(fromPros.size());
    for (IDataEntityProperty pro : fromPros) {
      fromPsSet.add(pro.getName());
    }
    HashSet<String> toPsSet = new HashSet<>(fromPros.size());
    for (IDataEntityProperty pro : toPros) {
      toPsSet.add(pro.getName());
    }

    // ID字段排除
    ISimpleProperty primaryKeyObj = toObj.getDataEntityType().getPrimaryKey();
    String primaryKey = "";
    if (primaryKeyObj != null) {
      primaryKey = primaryKeyObj.getName();
    }

    // A null map is replaced with an empty one, so the lookups below and in recursive entry copies
    // need no null check.
    if (transKeyMap == null) {
      transKeyMap = new HashMap<>(0);
    }

    // The loop runs over the target's properties. Each name is read from fromObj under that name
    // and written to toObj under the same name or its transKeyMap value. Example: with {"a": "b"},
    // fromObj's "a" goes to toObj's "b", provided toObj has both "a" and "b" and fromObj has "a".
    // A renamed property is not checked against ignoreKeys.
    for (IDataEntityProperty pro : toPros) {
      String toProName = pro.getName();
      String fromProName = toProName;
      String customKey = transKeyMap.get(fromProName);
      if (kd.bos.dataentity.utils.StringUtils.isNotBlank(customKey)) {
        toProName = customKey;
      } else if (ignoreKeys != null && ignoreKeys.contains(toProName)) {
        continue;
      }

      // 两边都存在的字段
      if (!(fromPsSet.contains(fromProName)) || !toPsSet.contains(toProName)) {
        continue;
      }

      // This check comes after renaming, so the primary key is cleared whenever it is the write
      // target, whatever source name maps to it.
      if (toProName.equals(primaryKey)) {
        // 不复制ID
        toObj.set(toProName, null);
        continue;
      }

      Object value = fromObj.get(fromProName);

      // Entry collections are rebuilt row by row instead of assigning the source collection, so
      // the two objects do not share rows.
      if (value instanceof DynamicObjectCollection) {
        // 复制分录
        DynamicObjectCollection toEntity =
            copyEntryEntity(value, toObj, toProName, ignoreKeys, transKeyMap);
        toObj.set(toProName, toEntity);
      } else {
        // Any value that is not a DynamicObjectCollection, including a single DynamicObject, is
        // assigned as is.
        toObj.set(toProName, value);
      }
    }
  }

  private static DynamicObjectCollection copyEntryEntity(
      Object value,
      DynamicObject toObj,
      String toProName,
      Set<String> ignoreKeys,
      Map<String, String> transKeyMap) {
    DynamicObjectCollection formEntity = (DynamicObjectCollection) value;
    // The target's existing collection is reused and cleared, and new rows take its row type, so
    // fields within rows are again matched by name. If toObj has no collection under this name,
    // null is returned and the caller sets the property to null.
    DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(toProName);
    if (toEntity != null) {
      toEntity.clear();
      DynamicObjectType entityType = toEntity.getDynamicObjectType();
      for (DynamicObject baseEntry : formEntity) {
        DynamicObject newEntry = new DynamicObject(entityType);
        // The recursive copy applies the same ignoreKeys and transKeyMap at every entry level. It
        // clears each new row's primary key when both row types have that property.
        copy(baseEntry, newEntry, ignoreKeys, transKeyMap);
        toEntity.add(newEntry);
      }
    }
    return toEntity;
  }
}
