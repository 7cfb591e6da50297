// Stand-in of the host platform's API: data entities of one type as JSON text (an array of the
// objects as DcJsonSerializer writes them) and back.
package kd.bos.servicehelper.util;

import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;

public class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        DcJsonSerializer serializer = serializer(type);
        StringJoiner array = new StringJoiner(",", "[", "]");
        for (Object dataEntity : dataEntities) {
            array.add(serializer.serializeToString((DynamicObject) dataEntity, null));
        }
        return array.toString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        DcJsonSerializer serializer = serializer(type);
        JSONArray array = JSON.parseArray(text);
        Object[] dataEntities = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            dataEntities[i] = serializer.deserializeFromString(JSON.toJSONString(array.get(i), SerializerFeature.WriteMapNullValue), null);
        }
        return dataEntities;
    }

    private static DcJsonSerializer serializer(DynamicObjectType type) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        binder.setSerializeDefaultValue(true);
        return new DcJsonSerializer(binder);
    }
}
