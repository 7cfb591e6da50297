// Stand-in of the host platform's API: a reference to bos_assistantdata_detail.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    public AssistantProp() {
        setBaseEntityId("bos_assistantdata_detail");
    }
}
