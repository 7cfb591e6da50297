package kd.sys.ricc.formplugin.transmanage.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.Ui;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class PacketManageListPluginTest {
    private ListView list;

    @BeforeEach
    void start() {
        TestData.start("packets.json");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ricc_datapacket");
        list = (ListView) Forms.open(parameter, null);
        Ui.drain();
    }

    private static IFormView last() {
        List<IFormView> open = Forms.opened();
        return open.get(open.size() - 1);
    }

    @Test
    void onlyAManualPacketIsCopied() {
        Forms.select(list, List.of(40002L));
        Forms.operate(list, "copy");
        assertEquals(List.of("tip: 仅手工新增的传输包才允许复制"), Ui.drain());
        assertEquals(list, last());

        Forms.select(list, List.of(40001L));
        Forms.operate(list, "copy");
        FormView copy = (FormView) last();
        assertEquals("ricc_datapacket", copy.getEntityId());
        assertEquals("人员传输包", copy.getModel().getValue("name"));
        assertEquals(null, copy.getModel().getDataEntity().getPkValue());
    }

    @Test
    void viewLogsOpensTheLogsOfTheSelectedPacket() {
        Forms.select(list, List.of(40002L));
        Forms.operate(list, "viewlogs");
        ListView logs = (ListView) last();
        assertEquals(1, logs.getRows().size());
        assertEquals("LOG002", logs.getRows().get(0).getString("billno"));
    }

    @Test
    void downloadGivesAZipOfTheSubPacketFiles() {
        ListSelectedRow packet = new ListSelectedRow(40001L);
        packet.setNumber("PK001");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(20001L));
        SdpOutputParams export = SubDataPacketDispatch.exportPacket("1", 30001L, packet, rows, null, Collections.emptyMap(), null);
        SubDataPacketDispatch.saveSubDataPacket(40001L, (DynamicObject) export.getParam().get("subDataPacket"));
        Forms.refresh(list);

        Forms.select(list, List.of());
        Forms.operate(list, "download");
        assertEquals(List.of("tip: 请选择需要下载的传输包。"), Ui.drain());

        Forms.select(list, List.of(40001L));
        Forms.operate(list, "download");
        String download = Ui.drain().stream().filter(s -> s.startsWith("download: ")).findFirst().orElse("");
        assertTrue(download.contains("[ricc_datapacket.json, c_user_"), download);
    }
}
