// Stand-in of the host platform's API: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
