package kd.sys.ricc.common.util.setter;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * This is a common interface of different fields setter. <br>
 * Kingdee has too much types of property. we will has a built-in implement for the support.
 */
public interface Setter {

    /**
     * Set the target dynamic object with field key and wrapped value.
     *
     * @param obj   the target dynamic object.
     * @param key   the property key.
     * @param value the value of property
     */
    void setObjValue(DynamicObject obj, String key, Object value);

    /**
     * Set the target dynamic object with field key and wrapped value.
     *
     * @param obj   the target dynamic object.
     * @param key   the property key.
     * @param value the value of property
     * @param data  the map with data.
     */
    default void setObjValue(DynamicObject obj, String key, Object value,
                             Map<String, Object> data) {
        // Implementations that do not need the surrounding data map get this overload for free;
        // the extra map is ignored.
        setObjValue(obj, key, value);
    }

    /**
     * Set the target map value with the key value pair.
     *
     * @param map   the target map.
     * @param dto   the data
     * @param key   the key
     * @param value the value of obj
     */
    void setMapValue(Map<String, Object> map, Map<String, Object> dto, String key, DynamicObject value);

    /**
     * Set property through api reader.
     *
     * @param data     the data need to set.
     * @param key      the prop key
     * @param apiValue the schema
     */
    void setSchema(Map<String, Object> data, String key, String apiValue);

    /**
     * Put the field's require to database require item.<br>
     * Because we can support some type of require or js-option format, which is not allowed by db.
     *
     * @param key        the key of the requires.
     * @param dbRequires the object need to put db requires.
     * @param requires   the request need to set. this request can support some kingdee api format.
     */
    default void setRequiresMap(String key, Map<String, Object> dbRequires,
                                Map<String, Object> requires) {
        // The default treats the key as a plain column: a scalar or null value is copied as is
        // into dbRequires, with the same key.
        Object value = requires.get(key);
        // Nested maps are only meaningful for reference or entry properties, whose setters must
        // override this to accept them.
        if (value instanceof Map) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString(
                            "属性（%1$s）取数字段格式不正确，该字段是普通字段，不能接受当前的设置：%2$s",
                            "Setter_4", "sys-ricc-common"),
                    key, value));
        }
        // Overwrites any earlier entry for this key in dbRequires.
        dbRequires.put(key, value);
    }

    /**
     * Set the target map value with the kingdee entity name.
     *
     * @param target   the target map.
     * @param key      the key of target
     * @param obj      the value of obj
     * @param postKeys the keys of post
     * @see Setter#setMapValue(Map, Map, String, DynamicObject)
     */
    void setMapValByPropertyVal(Map<String, Object> target, String key, Map<String, Object> obj,
                                Set<String> postKeys);

}
