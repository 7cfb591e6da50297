// Stand-in of the host platform's API: a resource of a process (a wf_resource row).
package kd.bos.workflow.engine.impl.persistence.entity.design;

public class ResourceEntity {
    private final String data;

    public ResourceEntity(String data) {
        this.data = data;
    }

    /** The process the resource holds (its "data", else its "content"). */
    public String getData() {
        return data;
    }
}
