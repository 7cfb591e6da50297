// Stand-in of the host platform's API: conversions of parameter data.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;

public class ParameterUtils {
    private ParameterUtils() {
    }

    /** The parameter object that the JSON (as DcJsonSerializer writes it) describes. */
    public static DynamicObject serializeToDataEntity(String data, String entityName) {
        DynamicObjectSerializationBinder binder =
                new DynamicObjectSerializationBinder(EntityMetadataCache.getDataEntityType(entityName));
        return (DynamicObject) new DcJsonSerializer(binder).deserializeFromString(data, null);
    }
}
