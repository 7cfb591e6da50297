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

    /** The type of an entity with the given properties: the stand-in keeps every property. */
    public static MainEntityType getSubDataEntityType(String entityName, java.util.Collection<String> properties) {
        return getDataEntityType(entityName);
    }

    /** The app of the given id or number, from the developer portal's bos_devportal_bizapp rows. */
    public static AppInfo getAppInfo(String appId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("id", "=", appId).or("number", "=", appId);
        List<kd.bos.dataentity.entity.DynamicObject> apps = host.Query.load("bos_devportal_bizapp", filter.toArray(), null, 1);
        if (apps.isEmpty()) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObject app = apps.get(0);
        AppInfo info = new AppInfo();
        info.setId(app.getString("id"));
        info.setNumber(app.getString("number"));
        info.setName(new kd.bos.dataentity.entity.LocaleString(app.getString("name")));
        info.setOrgFunc(app.containsProperty("orgfunc") ? app.getString("orgfunc") : null);
        return info;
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
