// Stand-in of the host platform's API: a bill form opened from a list closed.
package kd.bos.list.events;

import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;

public class BillClosedCallBackEvent extends ClosedCallBackEvent {
    private final CloseCallBack closeCallBack;
    private final Object pkId;

    public BillClosedCallBackEvent(Object source, CloseCallBack closeCallBack, Object pkId, Object returnData) {
        super(source, closeCallBack == null ? null : closeCallBack.getActionId(), returnData);
        this.closeCallBack = closeCallBack;
        this.pkId = pkId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getPkId() {
        return pkId;
    }
}
