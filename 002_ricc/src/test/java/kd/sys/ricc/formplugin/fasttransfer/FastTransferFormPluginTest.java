/*
 * Tests the transfer page that the createtransfer operation of the packet list opens, in plain
 * transfer, transfer-and-sync and a refused target user. Setup exports users 20001 and 20002 under
 * guide 30001 into packet 40001 as one sub-packet, saves it, and opens the ricc_datapacket list
 * that every test drives. After the page's transfer runs as a background task,
 * Runner.waitForTasks() waits for it. inTarget switches the request context to the "target" data
 * center to read what arrived. WebServer.stopAll() runs after each test.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataCenter;
import host.Forms;
import host.Runner;
import host.Ui;
import host.WebServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class FastTransferFormPluginTest {
    /**
     * The packet list opened in setup; each test selects packets on it.
     */
    private ListView packets;

    @BeforeEach
    void start() {
        TestData.start("transfer.json");
        ListSelectedRow packet = new ListSelectedRow(40001L);
        // The number PK001 is what the target-side lookup finds the arrived packet by.
        packet.setNumber("PK001");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(20001L));
        rows.add(new ListSelectedRow(20002L));
        // Export type "1" under guide 30001 for the two user rows; the result carries the new
        // sub-packet under "subDataPacket", which is then saved into packet 40001.
        SdpOutputParams export = SubDataPacketDispatch.exportPacket("1", 30001L, packet, rows, null, Collections.emptyMap(), null);
        SubDataPacketDispatch.saveSubDataPacket(40001L, (DynamicObject) export.getParam().get("subDataPacket"));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ricc_datapacket");
        packets = (ListView) Forms.open(parameter, null);
    }

    @AfterEach
    void stop() {
        WebServer.stopAll();
    }

    private FormView openTransfer(long packetId, long targetDataCenter, String targetUser) {
        // Selects the single packet and runs createtransfer; the transfer page is then the newest
        // view.
        Forms.select(packets, List.of(packetId));
        Forms.operate(packets, "createtransfer");
        List<IFormView> open = Forms.opened();
        FormView page = (FormView) open.get(open.size() - 1);
        page.getModel().setValue("targetdatacenter", targetDataCenter);
        page.getModel().setValue("targetdatacenteruser", targetUser);
        return page;
    }

    private static <T> T inTarget(java.util.function.Supplier<T> read) {
        RequestContext here = RequestContext.get();
        // Swaps the context only for the read; finally restores the caller's context even if the
        // read throws.
        RequestContext.set(new RequestContext(DataCenter.of("target")));
        try {
            return read.get();
        } finally {
            RequestContext.set(here);
        }
    }

    private static DynamicObject log(String optype) {
        // Reads the one log row of the given optype, with its state, counts and message.
        return QueryServiceHelper.queryOne("ricc_log", "state,successcount,failedcount,message_tag",
                new QFilter("optype", "=", optype).toArray());
    }

    @Test
    void packetWithoutSubPacketsIsRefusedOnTheList() {
        // Packet 40002 (PK002) has no sub-packets, so the list refuses with a tip before any page
        // opens.
        Forms.select(packets, List.of(40002L));
        Forms.operate(packets, "createtransfer");
        assertTrue(Ui.drain().contains("tip: 传输包<PK002 | 空传输包>不存在子传输包,无法进行传输,请先添加子传输包!"));
    }

    @Test
    void transferredPacketArrivesWithItsFiles() throws Exception {
        // Plain transfer to the center ending in 080002 with a known target user.
        Forms.operate(openTransfer(40001L, 138000000000080002L, "13900000001"), "transfer");
        Runner.waitForTasks();

        assertTrue(Ui.drain().contains("success: 在线传输成功，请在目标数据中心【实施配置中心】-【传输管理】-【传输包管理】中进行同步操作完成配置迁移"));
        DynamicObject arrived = inTarget(() -> BusinessDataServiceHelper.loadSingle("ricc_datapacket",
                new QFilter("number", "=", "PK001").toArray()));
        assertEquals(1, arrived.getInt("subpacketcount"));
        // The arrived packet has datasource "2", and its one attachment is copied to the target.
        assertEquals("2", arrived.getString("datasource"));
        assertEquals(1, (int) inTarget(() -> QueryServiceHelper.query("bd_attachment", "id", null).size()));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket");
        // The source counts one transfer, is locked, and the log with optype 1 counts one success.
        assertEquals(1, source.getInt("dltrcount"));
        assertEquals("1", source.getString("lockedstatus"));
        assertEquals(1, log("1").getInt("successcount"));
    }

    @Test
    void transferAndSyncImportsTheRowsMatchedOnTheKeyFields() throws Exception {
        FormView page = openTransfer(40001L, 138000000000080001L, "13900000001");
        // For the center ending in 080001 the page defaults the mode to transferandsyn.
        assertEquals("transferandsyn", page.getModel().getValue("transfercontrol"));
        Forms.operate(page, "transfer");
        // The transfer only goes ahead once the confirm is answered Yes.
        Forms.answer(MessageBoxResult.Yes);
        Runner.waitForTasks();

        List<String> users = inTarget(() -> QueryServiceHelper.query("bos_user", "number,name", null, "number").stream()
                .map(u -> u.getString("number") + ":" + u.getString("name")).collect(Collectors.toList()));
        // Sorted by number: the two packed users are imported next to the target's own user.
        assertEquals(List.of("lisi:李四", "tadmin:目标管理员", "zhangsan:张三"), users);
        DynamicObject log = BusinessDataServiceHelper.loadSingle("ricc_log", new QFilter("optype", "=", "5").toArray());
        assertEquals("1", log.getString("state"));
        // The sync log (optype 5) has one entry, which succeeded for both rows.
        DynamicObject entry = log.getDynamicObjectCollection("synlogentry").get(0);
        assertEquals("1", entry.getString("entrysynstatus"));
        assertEquals(2, entry.getInt("entrysuccesscount"));
    }

    @Test
    void unknownTargetUserIsRefusedAndNothingArrives() throws Exception {
        // Target user 13999999999 gets no access token, so the transfer fails before anything is
        // sent.
        Forms.operate(openTransfer(40001L, 138000000000080002L, "13999999999"), "transfer");
        Runner.waitForTasks();

        // An empty filter array checks the target for any packet at all.
        assertFalse(inTarget(() -> QueryServiceHelper.exists("ricc_datapacket", new QFilter[0])));
        DynamicObject log = log("1");
        assertEquals(1, log.getInt("failedcount"));
        assertTrue(log.getString("message_tag").contains("获取accessToken失败"), log.getString("message_tag"));
        assertFalse(Ui.drain().stream().anyMatch(s -> s.startsWith("success:")));
    }
}
