// Stand-in of the host platform's API: told of files a user uploads.
package kd.bos.form.control.events;

public interface UploadListener {
}
