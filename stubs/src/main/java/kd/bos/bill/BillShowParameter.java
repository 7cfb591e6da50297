// Stand-in of the host platform's API: opens a bill form on one object.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillViewForWebApi;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public BillViewForWebApi createViewForWebApi() {
        return new BillViewForWebApi();
    }
}
