// Stand-in of the host platform's API: the editor of a multi base data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
