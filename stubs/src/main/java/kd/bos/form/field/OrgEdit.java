// Stand-in of the host platform's API: the editor of an organization field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
