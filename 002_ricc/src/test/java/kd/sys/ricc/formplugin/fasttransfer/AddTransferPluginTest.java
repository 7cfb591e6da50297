/*
 * Drives the create-and-transfer flow from start to finish. It opens a bos_user list carrying the
 * add-packet list plugin and a guide id, selects rows, clicks the fasttransfer toolbar button,
 * then fills the page and runs its ok operation. Every helper takes the page it needs as the last
 * entry of Forms.opened(), so each one must run right after the action that opens that page. After
 * Runner.waitForTasks() the results are read back from ricc_datapacket and ricc_log, and from the
 * "target" data center for what arrived there.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataCenter;
import host.Forms;
import host.Runner;
import host.Schedule;
import host.Ui;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.common.constant.ExtPlugins;

class AddTransferPluginTest {
    /**
     * The two target centers the tests pick between; transfer-and-sync is refused for UAT_CENTER
     * and accepted for TEST_CENTER.
     */
    private static final long TEST_CENTER = 138000000000080001L;
    private static final long UAT_CENTER = 138000000000080002L;

    @BeforeEach
    void start() {
        // Every test reads records from the addtransfer.json data set, such as guides 30001 and
        // 30009.
        TestData.start("addtransfer.json");
    }

    @AfterEach
    void release() {
        // Releases the schedule after each test so a held schedule can never carry into the next
        // one.
        Schedule.hold(false);
    }

    /** The create-and-transfer page as the button of the item's list opens it, on the given number of rows. */
    private static FormView openTransferPage(long guideId, String formId, int rows) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_user");
        parameter.addCustPlugin(ExtPlugins.ADD_PACKET_LIST);
        Map<String, Object> params = new HashMap<>();
        params.put("guideId", guideId);
        params.put("packettype", "1");
        params.put("riccFormId", formId);
        parameter.setCustomParams(params);
        ListView list = (ListView) Forms.open(parameter, null);
        // Takes the first rows rows in list order; a count above the list size, as with 1001,
        // simply selects every row there is.
        Forms.select(list, list.getRows().stream().limit(rows).map(DynamicObject::getPkValue).toList());
        Forms.itemClick(list, "toolbarap", "fasttransfer", null);
        return last();
    }

    private static FormView last() {
        List<IFormView> open = Forms.opened();
        // The newest view is the one the last action opened; on an empty list get(-1) throws
        // instead of returning null.
        return (FormView) open.get(open.size() - 1);
    }

    /** Fills the page and presses ok: the progress page when the page let it go. */
    private static FormView transfer(FormView page, String name, long center, String user, String control) {
        page.getModel().setValue("packetname", name);
        page.getModel().setValue("targetdatacenter", center);
        page.getModel().setValue("targetdatacenteruser", user);
        page.getModel().setValue("transfercontrol", control);
        // When validation refuses, no page opens and the same page comes back, which the tests
        // compare against to detect the refusal.
        Forms.operate(page, "ok");
        return last();
    }

    private static DynamicObject log(String name) {
        return BusinessDataServiceHelper.loadSingle("ricc_log", new QFilter("name", "=", name).toArray());
    }

    private static DynamicObject packet(String name) {
        return BusinessDataServiceHelper.loadSingle("ricc_datapacket", new QFilter("name", "=", name).toArray());
    }

    private static DynamicObject targetPacket(String name) {
        // Only the read runs against the target center, and finally restores the caller's context
        // so later queries go to the source again even if the load throws.
        RequestContext here = RequestContext.get();
        RequestContext.set(new RequestContext(DataCenter.of("target")));
        try {
            return packet(name);
        } finally {
            RequestContext.set(here);
        }
    }

    @Test
    void twoRowsGoIntoANewPacketThatIsAuditedAndTransferred() throws InterruptedException {
        // Two rows, plain transfer mode, to UAT_CENTER with a target user the target accepts.
        transfer(openTransferPage(30001L, "bos_user", 2), "人员-传输", UAT_CENTER, "13900000001", "transfer");
        // The transfer runs as a background task, so nothing can be read back before it ends.
        Runner.waitForTasks();

        DynamicObject packet = packet("人员-传输");
        // The source packet ends audited with status C and locked; the log has optype 4, state 1
        // and both rows counted, and the target holds one sub-packet.
        assertEquals("C", packet.getString("status"));
        assertEquals("1", packet.getString("lockedstatus"));
        DynamicObject log = log("人员-传输");
        assertEquals("4", log.getString("optype"));
        assertEquals("1", log.getString("state"));
        assertEquals(2, log.getInt("successcount"));
        assertEquals(1, targetPacket("人员-传输").getInt("subpacketcount"));
    }

    @Test
    void transferAndSyncGoesOnlyToACenterWhoseTypeAllowsItAndAfterTheConfirm() {
        FormView page = openTransferPage(30001L, "bos_user", 1);
        // Clears the messages from opening so the next drain holds only the validation tip.
        Ui.drain();
        // An empty packet name is refused and the page stays the newest view.
        assertEquals(page, transfer(page, "", UAT_CENTER, "13900000001", "transfer"));
        assertEquals(List.of("tip: 新建传输包名称不能为空"), Ui.drain());

        // The UAT center's type forbids transfer and sync, so the page still stays.
        assertEquals(page, transfer(page, "人员-同步", UAT_CENTER, "13900000001", "transferandsyn"));
        assertTrue(Ui.drain().get(0).contains("环境类型为【UAT环境】，不能直接传输并同步"));

        assertEquals(page, transfer(page, "人员-同步", TEST_CENTER, "13900000001", "transferandsyn"));
        // Even with TEST_CENTER the progress page opens only after the confirm is answered Yes.
        Forms.answer(MessageBoxResult.Yes);
        assertEquals("ricc_addtransferprogress", last().getEntityId());
    }

    @Test
    void aFailedTransferOrChildTaskEndsInTheFailedPanelAndAFailedLog() throws InterruptedException {
        // Target user 13999999999 is not known on the target, so the task ends in the failed panel
        // and log state 2.
        FormView progress = transfer(openTransferPage(30001L, "bos_user", 1), "错误用户", UAT_CENTER, "13999999999", "transfer");
        Runner.waitForTasks();
        assertTrue(progress.isVisible("failedpanel"));
        assertEquals("2", log("错误用户").getString("state"));

        // Guide 30009 names entity no_such_entity; all 1001 requested rows fail. The packet stays
        // at status A and nothing is created on the target.
        progress = transfer(openTransferPage(30009L, "no_such_entity", 1001), "已卸载", UAT_CENTER, "13900000001", "transfer");
        Runner.waitForTasks();
        assertTrue(progress.isVisible("failedpanel"));
        DynamicObject log = log("已卸载");
        assertEquals("2", log.getString("state"));
        assertEquals(1001, log.getInt("failedcount"));
        assertTrue(log.getString("message_tag").contains("实体 no_such_entity 的元数据不存在"), log.getString("message_tag"));
        assertEquals("A", packet("已卸载").getString("status"));
        assertNull(targetPacket("已卸载"));
    }
}
