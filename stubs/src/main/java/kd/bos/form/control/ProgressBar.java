// Stand-in of the host platform's API: a progress bar; while started, the host asks its listeners
// for the progress to show.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** One request of the bar for the progress, as the client makes them while it runs. */
    public void fireProgress() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(e);
        }
    }
}
