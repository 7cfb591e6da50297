package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import host.DataCenter;
import host.Seed;
import host.Ui;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * A data center seeded from a test seed, and a configuration item's rows added to packet PK001
 * (40001) and its last sub-packet imported as a sync imports it, both through SubDataPacketDispatch.
 */
public final class PacketRun {
    private PacketRun() {
    }

    public static void start(String seed) {
        DataCenter.start("test");
        // Seeds are classpath resources under /seed/. A name with no resource leaves in null, so
        // readAllBytes throws NullPointerException.
        try (InputStream in = PacketRun.class.getResourceAsStream("/seed/" + seed)) {
            Seed.dataCenter(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // Rethrown unchecked so that start can be called from @BeforeEach without a throws
            // clause.
            throw new UncheckedIOException(e);
        }
        Ui.drain();
    }

    /** Exports the rows of the configuration item (pks, or rows as the list selects them); a sub-packet it made is saved into PK001. */
    static SdpOutputParams export(long guideId, Object... pks) {
        return export(guideId, Collections.emptyMap(), null, pks);
    }

    /** The same with the custom parameters that the item's parameter page returned, and a progress to report to. */
    static SdpOutputParams export(long guideId, Map<String, Object> custParam, AddPacketProgress progress, Object... pks) {
        // Id 40001 and number PK001 must match the seeded ricc_datapacket row, because the
        // sub-packet is saved under 40001.
        ListSelectedRow packet = new ListSelectedRow(40001L);
        packet.setNumber("PK001");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            // A ListSelectedRow passes through unchanged, so a test can set its number. Any other
            // pk is wrapped.
            rows.add(pk instanceof ListSelectedRow ? (ListSelectedRow) pk : new ListSelectedRow(pk));
        }
        SdpOutputParams export = SubDataPacketDispatch.exportPacket("1", guideId, packet, rows, null, custParam, progress);
        // A failed export saves nothing, so a later importLast reads whichever sub-packet was
        // saved before it.
        if (export.isSuccess()) {
            SubDataPacketDispatch.saveSubDataPacket(40001L, (DynamicObject) export.getParam().get("subDataPacket"));
        }
        return export;
    }

    /** Imports the last sub-packet with the custom parameters its export wrote, as a sync does. */
    static SdpOutputParams importLast(long guideId) {
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket")
                .getDynamicObjectCollection("subdatapacket");
        // The newest sub-packet is the last entry. A packet with no entries makes get(-1) throw
        // IndexOutOfBoundsException.
        DynamicObject entry = entries.get(entries.size() - 1);
        Map<String, Object> param = new HashMap<>();
        param.put("guideInfo", BusinessDataServiceHelper.loadSingle(guideId, "ricc_configitems"));
        // Only the entry's first file is imported.
        param.put("fileUrl", entry.getDynamicObjectCollection("subdatapacketfile").get(0).getDynamicObject("fbasedataid").getString("url"));
        param.put("fileName", entry.getString("filename"));
        // The custom parameters stored as text by the export are parsed back into a map.
        param.put("custparam", JSON.parseObject(entry.getString("custparam_tag")));
        return SubDataPacketDispatch.importPacket("1", param);
    }

    /** Sets a field of a stored row, as a user editing it would. */
    static void set(String entity, Object pk, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entity);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    static void delete(String entity, Object... pks) {
        DeleteServiceHelper.delete(entity, new QFilter("id", "in", pks).toArray());
    }

    /** The entity's rows, each as the values of the fields joined by spaces, in the order of the first field. */
    static List<String> rows(String entity, String fields) {
        List<String> rows = new ArrayList<>();
        // The first listed field is used for sorting. Values go through String.valueOf, so a null
        // field appears as "null".
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, fields.split(",")[0])) {
            StringJoiner line = new StringJoiner(" ");
            for (String field : fields.split(",")) {
                line.add(String.valueOf(row.get(field)));
            }
            rows.add(line.toString());
        }
        return rows;
    }

    /** The user of the following calls. */
    static void login(long userId) {
        DataCenter.context().setCurrUserId(userId);
    }
}
