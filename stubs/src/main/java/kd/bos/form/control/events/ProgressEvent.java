// Stand-in of the host platform's API: a progress bar asks for the progress to show.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
