// Stand-in of the host platform's API: entity types, read from the definition files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.Operations;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return host.Definitions.entity(entityName);
    }

    /** The operations of the entity, each a map with its "key", "type" and definition. */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        List<Map<String, Object>> ops = new ArrayList<>();
        getDataEntityType(entityName).getOperations().forEach((key, def) -> ops.add(operate(key, def)));
        return ops;
    }

    public static Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        Map<String, Object> def = getDataEntityType(entityName).getOperations().get(operationKey);
        return def == null ? null : operate(operationKey, def);
    }

    private static Map<String, Object> operate(String key, Map<String, Object> def) {
        Map<String, Object> op = new HashMap<>(def);
        op.put("key", key);
        op.putIfAbsent("type", key);
        return op;
    }

    public static Operations getDataEntityOperations(String entityName) {
        return new Operations(getDataEntityOperate(entityName));
    }
}
