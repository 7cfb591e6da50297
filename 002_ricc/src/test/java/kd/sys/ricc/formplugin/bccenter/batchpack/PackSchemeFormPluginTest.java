/*
 * Tests one-key packing of pack schemes. A new scheme opened for an item packs that item and the
 * item it relies on into a new packet, a five-item scheme packs each item once, and a partly
 * failed pack lets the user keep or discard the packet. find returns the newest open view of a
 * form, and pack opens a saved scheme, runs onekeypack and waits for the background tasks. Packets
 * are looked up by name and logs by scheme id.
 */
package kd.sys.ricc.formplugin.bccenter.batchpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.Runner;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.TestData;

class PackSchemeFormPluginTest {

    @BeforeEach
    void start() {
        TestData.start("batchpack.json");
    }

    private static FormView find(String formId) {
        List<IFormView> open = Forms.opened();
        // Scanning newest first means a form opened more than once yields its latest view; null is
        // returned when none is open.
        for (int i = open.size() - 1; i >= 0; i--) {
            if (formId.equals(Forms.entityOf(open.get(i).getFormShowParameter()))) {
                return (FormView) open.get(i);
            }
        }
        return null;
    }

    /** Packs a saved scheme from its page and waits for the pack: the progress page, or null once closed. */
    private static FormView pack(long schemeId) throws InterruptedException {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ricc_packscheme");
        parameter.setPkId(schemeId);
        Forms.operate(Forms.open(parameter, null), "onekeypack");
        // The progress page is looked up before the wait, because the finished tasks may close it.
        FormView progress = find("ricc_onekeypack");
        Runner.waitForTasks();
        return progress;
    }

    private static DynamicObject packet(String name) {
        return BusinessDataServiceHelper.loadSingle("ricc_datapacket", new QFilter("name", "=", name).toArray());
    }

    private static DynamicObject log(long schemeId) {
        return BusinessDataServiceHelper.loadSingle("ricc_log", new QFilter("batchpackscheme", "=", schemeId).toArray());
    }

    @Test
    void anItemAndTheItemItReliesOnArePackedIntoANewPacket() throws InterruptedException {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_packscheme");
        // The itemNumber custom param sets c_user as the item the new scheme starts from.
        parameter.setCustomParam("itemNumber", "c_user");
        FormView scheme = Forms.open(parameter, null);
        scheme.getModel().setValue("number", "S003");
        scheme.getModel().setValue("name", "人员及依赖");
        Forms.operate(scheme, "save");
        Forms.operate(scheme, "onekeypack");
        FormView progress = find("ricc_onekeypack");
        Runner.waitForTasks();

        DynamicObject packet = packet("人员及依赖");
        List<Object> items = new ArrayList<>();
        packet.getDynamicObjectCollection("subdatapacket").forEach(sub -> items.add(String.valueOf(sub.get("bizobject_id"))));
        assertEquals(List.of("30002", "30001"), items);
        // The progress page returns the new packet's number to its opener, and the log of optype 2
        // records state 1.
        assertEquals(packet.getString("number"), progress.getReturnData());
        DynamicObject log = log((Long) scheme.getModel().getDataEntity().getPkValue());
        assertEquals("2", log.getString("optype"));
        assertEquals("1", log.getString("state"));
    }

    @Test
    void twoWorkersPackEachOfFiveItemsOnce() throws InterruptedException {
        pack(35001L);
        assertEquals(5, packet("五项方案").getDynamicObjectCollection("subdatapacket").size());
        assertEquals(5, log(35001L).getInt("successcount"));
    }

    @Test
    void aPartlyFailedPackIsKeptOrDiscardedAsTheUserAnswers() throws InterruptedException {
        FormView progress = pack(35002L);
        // State 3 marks the partly failed run, after which the ricc_onekeypackconfirm page is
        // open.
        assertEquals("3", log(35002L).getString("state"));
        // Saving keeps the packet: the progress page returns its number and is no longer open.
        Forms.click(find("ricc_onekeypackconfirm"), "save");
        assertEquals(packet("含已卸载的方案").getString("number"), progress.getReturnData());
        assertNull(find("ricc_onekeypack"));

        // The second run of the same scheme is discarded, which returns "discard" and leaves only
        // the packet kept by the first run.
        progress = pack(35002L);
        Forms.click(find("ricc_onekeypackconfirm"), "discard");
        assertEquals("discard", progress.getReturnData());
        assertEquals(1, BusinessDataServiceHelper.load("ricc_datapacket", "id", new QFilter("name", "=", "含已卸载的方案").toArray()).length);
    }
}
