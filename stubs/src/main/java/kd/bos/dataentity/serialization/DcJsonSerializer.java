// Stand-in of the host platform's API: writes a data entity as JSON text and reads it back.
// The text holds "_Type_" (the type name) and the properties as the binder turns them into a tree.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** The object as JSON text; the option is not used. */
    public String serializeToString(Object dataEntity, Object option) {
        Map<String, Object> tree = binder.toTree((DynamicObject) dataEntity);
        return JSON.toJSONString(tree, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * JSON text read back into a new object of the binder's type. Text that is no JSON object is
     * refused with a KDBizException.
     */
    public Object deserializeFromString(String text, Object option) {
        Object tree;
        try {
            tree = JSON.parse(text, Feature.OrderedField);
        } catch (RuntimeException e) {
            throw new KDBizException("数据不是有效的 JSON：" + e.getMessage());
        }
        if (!(tree instanceof JSONObject)) {
            throw new KDBizException("数据不是序列化的实体数据。");
        }
        return binder.fromTree((JSONObject) tree, false);
    }
}
