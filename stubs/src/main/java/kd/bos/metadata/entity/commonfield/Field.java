// Stand-in of the host platform's API: a field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    private String fieldName;
    private final FieldFeatures features = new FieldFeatures();

    /** The column that holds the field, blank when the field is not saved. */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public FieldFeatures getFeatures() {
        return features;
    }
}
