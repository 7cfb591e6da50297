// Stand-in of the host platform's API: attachments of attachment fields.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentFieldServiceHelper {
    private AttachmentFieldServiceHelper() {
    }

    /**
     * Saves one bd_attachment row per map (keys name, url, size, type, uid, entityNum, billPkId,
     * attachKey, as the attachment panel sends them) and returns the rows with their ids. The file
     * itself is already in the attachment file service under the url.
     */
    public static List<DynamicObject> saveAttachments(String formId, String appId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            row.set("name", attachment.get("name"));
            row.set("url", attachment.get("url"));
            row.set("size", attachment.get("size"));
            row.set("type", attachment.get("type"));
            row.set("uid", attachment.get("uid"));
            Object entityNum = attachment.get("entityNum");
            row.set("entitynum", entityNum != null ? entityNum : formId);
            Object billPkId = attachment.get("billPkId");
            row.set("billpkid", billPkId == null ? null : billPkId.toString());
            row.set("attachkey", attachment.get("attachKey"));
            saved.add(DataCenter.current().save(row));
        }
        return saved;
    }
}
