/*
 * Maps a multi-language text field. Writes to an object pass the value through unchanged. Reads
 * collect the value of each locale row in the object's "multilanguagetext" collection into a map
 * keyed by locale id. Map-to-map copying keeps only the "zh_CN" text when given a locale map. The
 * schema reports the type as "ml_string".
 */
package kd.sys.ricc.common.util.setter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.entity.property.MuliLangTextProp;

public class MuliLangTextPropSetter implements Setter {
    private MuliLangTextProp mulLangTextProp;

    public MuliLangTextPropSetter(MuliLangTextProp mulLangTextProp) {
        this.mulLangTextProp = mulLangTextProp;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        object.set(property, value);
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        // obj must hold a "multilanguagetext" collection; each row adds its property value under
        // its localeid, and a later row with the same localeid replaces an earlier one.
        LocaleDynamicObjectCollection collection = (LocaleDynamicObjectCollection) obj.get("multilanguagetext");
        Map<String, Object> localeMap = new HashMap<>();
        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            DynamicObject tempObj = (DynamicObject) iterator.next();
            localeMap.put(tempObj.getString("localeid"), tempObj.get(property));
        }

        map.put(property, localeMap);
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        map.put("data_type", "ml_string");
        map.put("is_nullable", !mulLangTextProp.isMustInput());
        map.put("label", mulLangTextProp.getDisplayName().toString());
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        // A nested Map is reduced to the marker 1; any other value, including null, is copied as
        // it is.
        if (value instanceof Map) {
            dbRequires.put(property, 1);
        } else {
            dbRequires.put(property, value);
        }
    }

    @Override
    public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
        Object langText = propertyValueMap.get(propertyKey);
        if(langText instanceof Map){
            // From a locale map only the "zh_CN" entry is kept and other locales are dropped; a
            // value that is not a map, including null, is copied unchanged.
            targetMap.put(propertyKey, D.s(((Map<?, ?>) langText).get("zh_CN")));
        }else{
            targetMap.put(propertyKey,langText);
        }
    }
}
