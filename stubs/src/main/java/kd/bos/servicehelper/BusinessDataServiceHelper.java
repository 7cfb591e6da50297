// Stand-in of the host platform's API: loads whole entity objects from the data center's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.DataCenter;
import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataCenter.current().find(type.getName(), pk);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * Every property of the entity is loaded in this stub, because selectProperties is never read,
     * whereas the platform's helper fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return Query.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** The object with this key; a key that is not stored is an error. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject obj = DataCenter.current().find(entityName, pk);
        if (obj == null) {
            EntityMetadataCache.getDataEntityType(entityName);
            throw new KDBizException(String.format("数据 %s（%s）不存在，可能已经被删除。", pk, entityName));
        }
        return obj;
    }

    /**
     * selectProperties is dropped here as well, so the object comes back whole rather than with
     * only the listed properties as on the platform.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(Query.load(entityName, filters, null, 1));
    }

    /**
     * This overload also drops selectProperties, whereas the platform loads only the listed
     * fields.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        EntityMetadataCache.getDataEntityType(entityName);
        return DataCenter.current().find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingleFromCache(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return Query.byPk(List.of(load(pks, type)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(pks, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return Query.byPk(Query.load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Query.byPk(Query.load(entityName, filters, orderBy, -1));
    }

    private static DynamicObject first(List<DynamicObject> objects) {
        return objects.isEmpty() ? null : objects.get(0);
    }
}
