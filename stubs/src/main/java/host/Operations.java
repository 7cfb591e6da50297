// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * The host's operations on entity objects: the entity's operation plug-ins and their validators,
 * then the plain work of the operation type (save, delete, submit, audit, unaudit, enable,
 * disable) on the objects that passed, as the entity's definition declares the operation.
 */
public final class Operations {
    private Operations() {
    }

    @SuppressWarnings("unchecked")
    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> def = type.getOperations().get(opKey);
        String opType = def == null || def.get("type") == null ? opKey : def.get("type").toString();
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object className : def == null || def.get("plugins") == null ? List.of() : (List<Object>) def.get("plugins")) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className.toString())
                        .getDeclaredConstructor().newInstance();
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
            plugin.onAddValidators(validators);
        }
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(objects[i], i);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(dataEntities, option);
            validator.validate();
            for (ValidationErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    if (Query.same(dataEntity.getBillPkId(), error.getPkValue())) {
                        failed.add(dataEntity.getDataEntityIndex());
                    }
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            if (!failed.contains(i)) {
                passed.add(objects[i]);
            }
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        // Of the plug-in events after validation, this stub raises only
        // beforeExecuteOperationTransaction. The platform also raises beginOperationTransaction,
        // endOperationTransaction and afterExecuteOperationTransaction, so code placed in those
        // never runs here.
        for (DynamicObject obj : passed) {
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
