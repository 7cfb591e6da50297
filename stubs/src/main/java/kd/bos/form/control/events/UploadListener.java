// Stand-in of the host platform's API: told of files a user uploads.
package kd.bos.form.control.events;

public interface UploadListener {
    /** The user uploaded files into a control: the event holds their temp-file urls and names. */
    default void upload(UploadEvent evt) {
    }
}
