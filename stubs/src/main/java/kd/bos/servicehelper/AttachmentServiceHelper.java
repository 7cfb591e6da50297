// Stand-in of the host platform's API: the attachment service.
package kd.bos.servicehelper;

public class AttachmentServiceHelper {
    /** Characters that cannot stand in an attachment's file name (path and url separators). */
    public static final String[] SPECIAL_SYMBOLS = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|", "#", "%", "&"};

    private AttachmentServiceHelper() {
    }
}
