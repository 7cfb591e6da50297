// Stand-in of the host platform's API: saves objects into the data center's store.
package kd.bos.servicehelper.operation;

import host.DataCenter;
import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Saves directly, without the entity's operation plug-ins. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            DataCenter.current().save(obj);
        }
        return objects;
    }

    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] objects) {
        for (Object obj : objects) {
            DataCenter.current().save((DynamicObject) obj);
        }
        return objects;
    }

    public static Object[] save(DynamicObject[] objects, OperateOption option) {
        // The option is ignored in this stub, unlike the platform's save, which applies it.
        return save(objects);
    }

    /** Runs the entity's save operation. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objects, OperateOption option) {
        return Operations.execute("save", entityName, objects, option);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] objects) {
        return saveOperate(entityName, objects, OperateOption.create());
    }
}
