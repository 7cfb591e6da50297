// Stand-in of the host platform's API: told when a progress bar asks for the progress.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
