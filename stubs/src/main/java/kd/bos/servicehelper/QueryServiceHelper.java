// Stand-in of the host platform's API: flat queries over the data center's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataCenter;
import host.Query;
import host.Rows;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Query.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Query.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : Query.query(entityName, selectFields, filters, orderBy, -1)) {
            Map<String, Object> values = new LinkedHashMap<>();
            row.getDataEntityType().getProperties().forEach(p -> values.put(p.getName(), row.get(p)));
            rows.add(values);
        }
        return new Rows(rows);
    }

    public static boolean exists(String entityName, Object pk) {
        EntityMetadataCache.getDataEntityType(entityName);
        return pk != null && DataCenter.current().find(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.load(entityName, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : Query.load(entityName, filters, orderBy, top)) {
            pks.add(obj.getPkValue());
        }
        return pks;
    }
}
