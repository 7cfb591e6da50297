// Stand-in of the host platform's API: the metadata of a form or an entity, read from its definition.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private String id;
    private String modelType;
    private String inheritPath;

    /** The metadata id: the bos_formmeta row's id, else the form id itself. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** BillFormModel, BaseFormModel or DynamicFormModel. */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /** Comma separated ids of the metadata this one inherits from. */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }
}
