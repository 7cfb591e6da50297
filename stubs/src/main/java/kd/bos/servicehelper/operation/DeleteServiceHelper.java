// Stand-in of the host platform's API: deletes rows from the data center's store.
package kd.bos.servicehelper.operation;

import host.DataCenter;
import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.load(entityName, filters, null, -1)) {
            if (DataCenter.current().delete(entityName, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (DataCenter.current().delete(type.getName(), pk)) {
                count++;
            }
        }
        return count;
    }
}
