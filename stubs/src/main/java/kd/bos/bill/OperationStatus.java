// Stand-in of the host platform's API: whether a bill opens to add, edit or view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
