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

/**
 * A data center seeded from a file of the test resources (scenario format), the rows of a
 * configuration item exported into packet 40001 as adding to a packet does, and a sub-packet of it
 * imported back as syncing the packet does.
 */
final class PacketKinds {
    private PacketKinds() {
    }

    static void start(String resource) {
        DataCenter.start("test");
        try (InputStream in = PacketKinds.class.getResourceAsStream("/seed/" + resource)) {
            Seed.dataCenter(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Exports the entity's rows of the pks (none: all rows) as the list selects them; saves the sub-packet when it succeeds. */
    static SdpOutputParams export(long guideId, String entity, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow selected = new ListSelectedRow(pk);
            DynamicObject row = QueryServiceHelper.queryOne(entity, "number,name", new QFilter("id", "=", pk).toArray());
            if (row != null) {
                selected.setNumber(row.getString("number"));
                selected.setName(row.getString("name"));
            }
            rows.add(selected);
        }
        ListSelectedRow packet = new ListSelectedRow(40001L);
        packet.setNumber("PK001");
        SdpOutputParams out = SubDataPacketDispatch.exportPacket("1", guideId, packet, rows, null, Collections.emptyMap(), null);
        if (out.isSuccess()) {
            SubDataPacketDispatch.saveSubDataPacket(40001L, (DynamicObject) out.getParam().get("subDataPacket"));
        }
        return out;
    }

    /** Imports the last sub-packet of packet 40001. */
    static SdpOutputParams importLast() {
        DynamicObjectCollection subPackets = BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket").getDynamicObjectCollection("subdatapacket");
        DynamicObject subPacket = subPackets.get(subPackets.size() - 1);
        DynamicObject file = subPacket.getDynamicObjectCollection("subdatapacketfile").get(0).getDynamicObject("fbasedataid");
        return importFile(subPacket.getDynamicObject("bizobject"), file.getString("url"), subPacket.getString("filename"));
    }

    static SdpOutputParams importFile(DynamicObject guide, String url, String fileName) {
        Map<String, Object> param = new HashMap<>();
        param.put("guideInfo", guide);
        param.put("fileUrl", url);
        param.put("fileName", fileName);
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
