package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Seed;
import host.Ui;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/** A data center seeded from a file of the test resources, and the packet 40001 its items export into. */
final class Packets {
    private Packets() {
    }

    static void seed(String resource) {
        try (InputStream in = Packets.class.getResourceAsStream("/seed/" + resource)) {
            Seed.scenario(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Ui.drain();
    }

    /** Exports the rows as a sub-packet of the item into packet 40001; the result of the export. */
    static SdpOutputParams export(long guideId, Map<String, Object> custParam, AddPacketProgress progress, Object... pks) {
        ListSelectedRow packet = new ListSelectedRow(40001L);
        packet.setNumber("PK001");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        SdpOutputParams export = SubDataPacketDispatch.exportPacket("1", guideId, packet, rows, null, custParam, progress);
        if (export.isSuccess()) {
            SubDataPacketDispatch.saveSubDataPacket(40001L, (DynamicObject) export.getParam().get("subDataPacket"));
        }
        return export;
    }

    /** Imports the sub-packet that the last export saved, as a sync passes it on. */
    static SdpOutputParams importLast() {
        List<DynamicObject> entries = BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket")
                .getDynamicObjectCollection("subdatapacket");
        assertTrue(!entries.isEmpty(), "no sub-packet");
        DynamicObject entry = entries.get(entries.size() - 1);
        Map<String, Object> param = new HashMap<>();
        param.put("guideInfo", BusinessDataServiceHelper.loadSingle(entry.get("bizobject_id"), "ricc_configitems"));
        param.put("fileUrl", entry.getDynamicObjectCollection("subdatapacketfile").get(0).getDynamicObject("fbasedataid").getString("url"));
        param.put("fileName", entry.getString("filename"));
        param.put("custparam", com.alibaba.fastjson.JSON.parseObject(entry.getString("custparam_tag")));
        return SubDataPacketDispatch.importPacket("1", param);
    }
}
