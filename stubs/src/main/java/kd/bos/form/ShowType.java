// Stand-in of the host platform's API: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal
}
