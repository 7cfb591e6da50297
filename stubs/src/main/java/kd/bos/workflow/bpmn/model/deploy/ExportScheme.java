// Stand-in of the host platform's API: a process as it is moved between data centers.
package kd.bos.workflow.bpmn.model.deploy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;

/**
 * Its process definitions (wf_processdefinition rows), their schemes (wf_processconfig_scheme
 * rows), the resources these use (wf_resource rows) and the mobile bill summary settings of its
 * bill (wf_mbillsummary_cfg rows), as one object of the type "wf_exportscheme" that
 * DcxmlSerializer writes and reads with the binder of getDCBinder().
 */
public class ExportScheme extends DynamicObject {
    public ExportScheme() {
        super(type());
    }

    private static DynamicObjectType type() {
        DynamicObjectType type = new DynamicObjectType("wf_exportscheme") {
            @Override
            public DynamicObject createInstance() {
                return new ExportScheme();
            }
        };
        type.addProperty(DeployModel.rows("processdefinitions", "wf_processdefinition"));
        type.addProperty(DeployModel.rows("schemes", "wf_processconfig_scheme"));
        type.addProperty(DeployModel.rows("resources", "wf_resource"));
        type.addProperty(DeployModel.rows("mobilebillsummarycfg", "wf_mbillsummary_cfg"));
        return type;
    }

    /** The binder that reads and writes exported schemes. */
    public static DynamicObjectSerializationBinder getDCBinder() {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type());
        binder.setSerializeDefaultValue(true);
        return binder;
    }

    public List<DynamicObject> getProcessDefinitions() {
        return getDynamicObjectCollection("processdefinitions");
    }

    public List<DynamicObject> getSchemes() {
        return getDynamicObjectCollection("schemes");
    }

    public List<DynamicObject> getResources() {
        return getDynamicObjectCollection("resources");
    }

    public List<DynamicObject> getMobileBillSummaryCfg() {
        return getDynamicObjectCollection("mobilebillsummarycfg");
    }
}
