// Stand-in of the host platform's API: the object store, as queries and counts on the data center's rows.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return host.Query.load(entityName, filters, null, -1).size();
    }
}
