// Stand-in of the host platform's API: the root control of a form's metadata.
package kd.bos.metadata.form;

public class FormAp extends ContainerAp<FormAp> {
}
