// Stand-in of the host platform's API: the editor of a text field; its button can be clicked.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
