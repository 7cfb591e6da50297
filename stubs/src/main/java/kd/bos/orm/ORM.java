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

    /** A new object of an entity, or of an entry's rows where the name is "entity.entry". */
    public DynamicObject newDynamicObject(String entityName) {
        int dot = entityName.indexOf('.');
        if (dot > 0) {
            kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) kd.bos.entity.EntityMetadataCache
                    .getDataEntityType(entityName.substring(0, dot)).getProperty(entityName.substring(dot + 1));
            return new DynamicObject(entry.getDynamicCollectionItemPropertyType());
        }
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return host.Query.load(entityName, filters, null, -1).size();
    }
}
