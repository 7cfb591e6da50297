// Stand-in of the host platform's API: a deployed process definition (a wf_processdefinition row).
package kd.bos.workflow.engine.impl.persistence.entity.management;

public class ProcessDefinitionEntity {
    private final Long resourceId;

    public ProcessDefinitionEntity(Long resourceId) {
        this.resourceId = resourceId;
    }

    /** The resource (wf_resource) holding the process. */
    public Long getResourceId() {
        return resourceId;
    }
}
