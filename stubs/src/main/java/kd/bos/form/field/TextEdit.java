// Stand-in of the host platform's API: the editor of a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
