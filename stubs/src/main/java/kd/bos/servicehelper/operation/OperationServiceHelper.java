// Stand-in of the host platform's API: runs an entity's operation on objects or keys.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import host.DataCenter;
import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        return Operations.execute(operationKey, entityNumber, objects, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataCenter.current().find(entityNumber, pk);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return Operations.execute(operationKey, entityNumber, objects.toArray(new DynamicObject[0]), option);
    }
}
