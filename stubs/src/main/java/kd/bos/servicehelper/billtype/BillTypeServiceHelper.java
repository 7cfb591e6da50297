// Stand-in of the host platform's API: bill types (bos_billtype rows; "billformid" is the bill's
// form in bos_formmeta).
package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.DataCenter;
import host.Definitions;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;

public class BillTypeServiceHelper {
    private static final String BILL_TYPE = "bos_billtype";

    private BillTypeServiceHelper() {
    }

    /** The bill types (as data lines for a package's preinsdata folder), one file per bill type. */
    public static List<BillTypeFile> exportBillTypeByIds(List<String> ids) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(EntityMetadataCache.getDataEntityType(BILL_TYPE));
        binder.setSerializeDefaultValue(true);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        List<BillTypeFile> files = new ArrayList<>();
        for (String id : ids) {
            DynamicObject billType = DataCenter.current().find(BILL_TYPE, id);
            if (billType != null) {
                List<String> lines = new ArrayList<>();
                lines.add(serializer.serializeToString(billType, null));
                files.add(new BillTypeFile(BILL_TYPE + "_" + billType.getString("number"), lines));
            }
        }
        return files;
    }

    /** The bill types of the bills whose forms belong to the apps: maps of id, number and name. */
    public static List<Map<String, Object>> getBillTypesByAppId(List<String> appIds) {
        List<Map<String, Object>> billTypes = new ArrayList<>();
        if (!Definitions.exists(BILL_TYPE)) {
            return billTypes;
        }
        for (DynamicObject billType : DataCenter.current().rows(BILL_TYPE)) {
            Object formId = billType.get("billformid_id");
            DynamicObject form = formId == null ? null : DataCenter.current().find("bos_formmeta", formId);
            if (form != null && appIds.contains(form.getString("bizappid"))) {
                Map<String, Object> item = new HashMap<>(4);
                item.put("id", billType.getPkValue());
                item.put("number", billType.getString("number"));
                item.put("name", billType.getLocaleString("name").getLocaleValue());
                billTypes.add(item);
            }
        }
        return billTypes;
    }
}
