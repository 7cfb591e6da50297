package kd.sys.ricc.business.datapacket.core;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * A configuration item's rows added to packet PK001 (40001) from a list page, and its last
 * sub-packet imported as a sync imports it, both through SubDataPacketDispatch.
 */
public final class SubPacketRun {
    /** The rows of the business form demo_material in the packet kinds' seeds. */
    public static final long M001 = 1380000000000050001L;
    public static final long M002 = 1380000000000050002L;
    public static final long M003 = 1380000000000050003L;

    private SubPacketRun() {
    }

    /** Exports the rows (none: all rows) with the custom params; a sub-packet it made is saved into PK001. */
    public static SdpOutputParams export(long guideId, String pageId, Map<String, Object> custParam, Object... pks) {
        ListSelectedRow packet = new ListSelectedRow(40001L);
        packet.setNumber("PK001");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        // pageId is null unless the rows come from an open list page.
        SdpOutputParams export = SubDataPacketDispatch.exportPacket("1", guideId, packet, rows, pageId, custParam, null);
        // Only a successful export is saved, so a failed one leaves PK001 unchanged.
        if (export.isSuccess()) {
            SubDataPacketDispatch.saveSubDataPacket(40001L, (DynamicObject) export.getParam().get("subDataPacket"));
        }
        return export;
    }

    /** The file of PK001's last sub-packet. */
    public static String lastFileUrl() {
        // Takes the first file of the last entry. With no entries, get(-1) throws.
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket")
                .getDynamicObjectCollection("subdatapacket");
        return entries.get(entries.size() - 1).getDynamicObjectCollection("subdatapacketfile").get(0)
                .getDynamicObject("fbasedataid").getString("url");
    }

    /**
     * Builds the params as a sync does: the guide, the file url and name, and the custom params
     * stored with the sub-packet, parsed back from JSON.
     */
    public static SdpOutputParams importLast(long guideId) {
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket")
                .getDynamicObjectCollection("subdatapacket");
        Map<String, Object> param = new HashMap<>();
        param.put("guideInfo", BusinessDataServiceHelper.loadSingle(guideId, "ricc_configitems"));
        param.put("fileUrl", lastFileUrl());
        DynamicObject last = entries.get(entries.size() - 1);
        param.put("fileName", last.getString("filename"));
        param.put("custparam", JSON.parseObject(last.getString("custparam_tag")));
        return SubDataPacketDispatch.importPacket("1", param);
    }
}
