// Stand-in of the host platform's API: the control of a form's metadata that shows one field.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    private String fieldId;

    /** The id of the entity metadata's field that the control shows. */
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
