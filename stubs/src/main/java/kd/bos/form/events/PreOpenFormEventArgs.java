// Stand-in of the host platform's API: the event before a form opens; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
