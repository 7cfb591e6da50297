// Stand-in of the host platform's API: a process design as it is moved between data centers.
package kd.bos.workflow.bpmn.model.deploy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;

/**
 * Its models (wf_model rows) and their resources (wf_resource rows), as one object of the type
 * "wf_deploymodel" that DcxmlSerializer writes and reads with the binder of getDCBinder().
 */
public class DeployModel extends DynamicObject {
    public DeployModel() {
        super(type());
    }

    private static DynamicObjectType type() {
        DynamicObjectType type = new DynamicObjectType("wf_deploymodel") {
            @Override
            public DynamicObject createInstance() {
                return new DeployModel();
            }
        };
        type.addProperty(rows("models", "wf_model"));
        type.addProperty(rows("resources", "wf_resource"));
        return type;
    }

    static DynamicCollectionProperty rows(String name, String entity) {
        DynamicCollectionProperty rows = new DynamicCollectionProperty();
        rows.setName(name);
        rows.setItemType(EntityMetadataCache.getDataEntityType(entity));
        return rows;
    }

    /** The binder that reads and writes deploy models. */
    public static DynamicObjectSerializationBinder getDCBinder() {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type());
        binder.setSerializeDefaultValue(true);
        return binder;
    }

    public List<DynamicObject> getModels() {
        return getDynamicObjectCollection("models");
    }
}
