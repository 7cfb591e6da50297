/*
 * Builds a template map of property names to empty values for deciding which fields a data
 * comparison needs, nesting maps for base data and recursing into entry properties.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;

public class CompareDataUtil {

    /**
     * 私有构造器
     */
    private CompareDataUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Each property maps to an empty string or a nested map, and the type checks run in order, so
     * the first matching type wins. Locale and attachment properties are left out. A BasedataProp
     * yields its number property, name and id, while a MulBasedataProp yields only its number
     * property and name. An EntryProp recurses over its item properties, and anything else maps to
     * an empty string.
     */
    public static Map<String,Object> getCompareRequiresPropMap(DataEntityPropertyCollection properties){
        Map<String,Object> propertyMap = new HashMap<>(4);
        for (IDataEntityProperty property : properties){
            String propertyKey = property.getName();
            if(property instanceof FlexProp){
                propertyMap.put(propertyKey,"");
            }else if(property instanceof DynamicLocaleProperty || property instanceof AttachmentProp) {
                // 语言型字段以及附件属性跳过
                continue;
            }else if(property instanceof BasedataProp){
                // 基础资料属性，取编码、名称和id
                Map<String,Object> baseDataMap = new HashMap<>(4);
                String numberProp = ((BasedataProp) property).getNumberProp();
                baseDataMap.put(numberProp,"");
                baseDataMap.put("name","");
                baseDataMap.put("id","");
                propertyMap.put(propertyKey,baseDataMap);
            }else if(property instanceof MulBasedataProp){
                Map<String,Object> mulBaseDataMap = new HashMap<>(4);
                String numberProp = ((MulBasedataProp) property).getNumberProp();
                mulBaseDataMap.put(numberProp,"");
                mulBaseDataMap.put("name","");
                propertyMap.put(propertyKey,mulBaseDataMap);
            }else if(property instanceof EntryProp){
                // 分录属性，递归获取分录内的属性
                DataEntityPropertyCollection entryProperties = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
                Map<String, Object> entryMap = getCompareRequiresPropMap(entryProperties);
                propertyMap.put(propertyKey,entryMap);
            }else{
                // 普通属性，直接添加即可
                propertyMap.put(propertyKey,"");
            }
        }
        return propertyMap;
    }

}
