/*
 * Exercises the add-to-packet page that the addpacket button of a bos_user list opens. The page
 * puts the selected rows either into a new packet named on the page or into existing packet 40001.
 * Large adds run as a background task behind the ricc_addpacketprogress page. Results are checked
 * through messages drained from Ui and by reloading ricc_datapacket and ricc_log.
 * Schedule.hold(true) keeps a task pending so a second add can hit it, and the @AfterEach release
 * keeps that from reaching later tests.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.Runner;
import host.Schedule;
import host.Ui;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.common.constant.ExtPlugins;

class FastAddToPacketPluginTest {

    @BeforeEach
    void start() {
        // Every test reads records from the addpacket.json data set, such as guides 30001 and
        // 30009 and packet 40001.
        TestData.start("addpacket.json");
    }

    @AfterEach
    void release() {
        // Undoes the Schedule.hold(true) of the task test, so the next test starts with the
        // schedule free.
        Schedule.hold(false);
    }

    /** The add page as the add-to-packet button of a list of the guide's entity opens it, on the given rows. */
    private static FormView openAddPage(long guideId, String select) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_user");
        parameter.addCustPlugin(ExtPlugins.ADD_PACKET_LIST);
        Map<String, Object> params = new HashMap<>();
        params.put("guideId", guideId);
        params.put("guideName", "人员");
        params.put("packettype", "1");
        params.put("riccFormId", "bos_user");
        parameter.setCustomParams(params);
        ListView list = (ListView) Forms.open(parameter, null);
        // "all" selects every row; any other value selects only the second row, so the list needs
        // at least two rows.
        Forms.select(list, "all".equals(select) ? list.getRows().stream().map(DynamicObject::getPkValue).toList()
                : List.of(list.getRows().get(1).getPkValue()));
        Forms.itemClick(list, "toolbarap", "addpacket", null);
        return last();
    }

    private static FormView last() {
        // The newest view is the one the last action opened.
        List<IFormView> open = Forms.opened();
        return (FormView) open.get(open.size() - 1);
    }

    private static void intoExistingPacket(FormView page) {
        page.getModel().setValue("isnewdatapacket", false);
        // Packet 40001 is the existing packet every test adds into.
        page.getModel().setValue("datapacket", 40001L);
        Forms.operate(page, "ok");
    }

    private static int subPackets(long packetId) {
        // Loads the packet again by id, so the count is the stored value and not a copy held by a
        // page.
        return BusinessDataServiceHelper.loadSingle(packetId, "ricc_datapacket").getInt("subpacketcount");
    }

    @Test
    void newPacketIsNumberedAndGetsTheRows() {
        FormView page = openAddPage(30001L, "one");
        page.getModel().setValue("isnewdatapacket", true);
        // An empty name with a new packet chosen is refused before anything is saved.
        page.getModel().setValue("packetname", "");
        Forms.operate(page, "ok");
        assertTrue(Ui.drain().contains("tip: 新建传输包名称不能为空"));

        page.getModel().setValue("packetname", "人员-新建");
        Forms.operate(page, "ok");

        // On success the page returns "success" to its caller and closes.
        assertTrue(Ui.drain().containsAll(List.of("returned data: success", "closed: ricc_fastaddpacket")));
        DynamicObject packet = BusinessDataServiceHelper.loadSingle("ricc_datapacket",
                new QFilter("name", "=", "人员-新建").toArray());
        // The first new packet gets number TP-0001.
        assertEquals("TP-0001", packet.getString("number"));
        assertEquals(1, packet.getInt("subpacketcount"));
    }

    @Test
    void chosenPacketGetsOneMoreSubPacket() {
        FormView page = openAddPage(30001L, "one");
        page.getModel().setValue("isnewdatapacket", false);
        // Choosing an existing packet without naming one gives the select-packet tip.
        Forms.operate(page, "ok");
        assertTrue(Ui.drain().contains("tip: 请选择传输包"));

        intoExistingPacket(page);
        // One add of one row makes exactly one sub-packet.
        assertEquals(1, subPackets(40001L));
    }

    @Test
    void manyRowsRunAsATaskOnceAndAreLogged() throws Exception {
        // Holds the schedule so the first task is still pending when the same rows are added
        // again.
        Schedule.hold(true);
        intoExistingPacket(openAddPage(30001L, "all"));
        FormView progress = last();
        assertEquals("ricc_addpacketprogress", progress.getEntityId());

        intoExistingPacket(openAddPage(30001L, "all"));
        // The second add of the same rows to the same packet is refused while the first task
        // exists.
        assertTrue(Ui.drain().contains("error: 您选择的数据添加到这个传输包的任务已经在执行了，请检查传输包日志或传输包列表"));
        // Closes the page the refused attempt left open, so the newest view is not that page.
        last().close();

        Runner.waitForTasks();
        assertTrue(progress.isVisible("successpanel"));
        // Every one of the 1003 rows is reported as added, yet the two attempts leave only one
        // sub-packet.
        assertEquals("1003", ((Label) progress.getControl("successall")).getText());
        assertEquals(1, subPackets(40001L));
        DynamicObject log = QueryServiceHelper.queryOne("ricc_log", "optype,successcount,packet.id",
                new QFilter("optype", "=", "3").toArray());
        assertEquals(1003, log.getInt("successcount"));
        assertEquals(40001L, log.getLong("packet.id"));
    }

    @Test
    void failedExportEndsInTheErrorNotTheSuccessPanel() throws Exception {
        // The export for guide 30009 fails, so the progress page shows the error and the packet
        // gets no sub-packet.
        intoExistingPacket(openAddPage(30009L, "all"));
        FormView progress = last();
        Runner.waitForTasks();

        assertTrue(Ui.drain().stream().anyMatch(s -> s.startsWith("error message: 添加到传输包报错")));
        assertFalse(progress.isVisible("successpanel"));
        assertEquals(0, subPackets(40001L));
    }

    @Test
    void taskTheSchedulerFailedShowsItsReasonOnly() throws Exception {
        FormShowParameter parameter = new FormShowParameter();
        // Opens the progress page directly, without the add page or the list that normally open
        // it, so the task is set up without them.
        parameter.setFormId("ricc_addpacketprogress");
        parameter.setCustomParam("formId", "ricc_metadata_export");
        parameter.setCustomParam("parentPageId", "closed-page");
        parameter.setCustomParam("selectedPacket", com.alibaba.fastjson.JSON.parseObject("{\"pkv\": 40001}"));
        FormView progress = Forms.open(parameter, null);
        Runner.waitForTasks();

        // Only the failure's reason reaches the user, and the success panel stays hidden.
        assertTrue(Ui.drain().stream().anyMatch(s -> s.startsWith("message: NullPointerException")));
        assertFalse(progress.isVisible("successpanel"));
    }
}
