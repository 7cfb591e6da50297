// Stand-in of the host platform's API: a bill view opened for a web API call, without a client.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

public class BillViewForWebApi extends FormView {
}
