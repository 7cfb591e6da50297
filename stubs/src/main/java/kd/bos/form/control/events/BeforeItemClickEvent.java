// Stand-in of the host platform's API: a toolbar item click that a plug-in may cancel.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
