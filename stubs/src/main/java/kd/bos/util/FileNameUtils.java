// Stand-in of the host platform's API: names of files in the file services.
package kd.bos.util;

public class FileNameUtils {
    private FileNameUtils() {
    }

    /** The attachment service path "/tenant/account/app/form/uuid/fileName". */
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId,
            String uuid, String fileName) {
        return "/" + String.join("/", tenantId, accountId, appId, formId, uuid, fileName);
    }
}
