package host;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The host's operations on entity objects: the plain work of each operation type (save, delete,
 * submit, audit, unaudit, enable, disable), as the entity's definition declares it.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> def = type.getOperations().get(opKey);
        String opType = def == null || def.get("type") == null ? opKey : def.get("type").toString();
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objects) {
            doWork(opType, entity, obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    private static void doWork(String opType, String entity, DynamicObject obj) {
        DataCenter dc = DataCenter.current();
        switch (opType) {
            case "save":
                dc.save(obj);
                break;
            case "delete":
                dc.delete(entity, obj.getPkValue());
                break;
            case "submit":
                setAndSave(obj, "status", "B");
                break;
            case "audit":
                setAndSave(obj, "status", "C");
                break;
            case "unaudit":
                setAndSave(obj, "status", "A");
                break;
            case "enable":
                setAndSave(obj, "enable", "1");
                break;
            case "disable":
                setAndSave(obj, "enable", "0");
                break;
            default:
                break;
        }
    }

    private static void setAndSave(DynamicObject obj, String field, String value) {
        if (obj.containsProperty(field)) {
            obj.set(field, value);
        }
        DataCenter.current().save(obj);
    }
}
