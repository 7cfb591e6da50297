/*
 * Tests that a metadata packet made on the export page deploys its apps into the target's business
 * cloud once it is transferred to a second data center and synced there. A packet whose sub-packet
 * names another cloud is instead refused, with a failed log entry and no apps deployed. Each test
 * loads the metadata fixture and exports APP_C1 and APP_C2 into packet 40001 first, and web
 * servers are stopped after each test. Target apps are read by switching the request context to
 * the target data center and restoring it afterwards.
 */
package kd.sys.ricc.business.datapacket.core.impl.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataCenter;
import host.Forms;
import host.Runner;
import host.WebServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.formplugin.bccenter.MetaDataExportFormPluginTest;

class MetaDataDeployImplTest {

    @BeforeEach
    void start() {
        TestData.start("metadata.json");
        // The export runs in setup so every test starts with packet 40001 holding both apps before
        // any transfer.
        MetaDataExportFormPluginTest.exportApps("APP_C1", "APP_C2");
    }

    @AfterEach
    void stop() {
        WebServer.stopAll();
    }

    /** The packet transferred to the second data center and synced there, from the packet list. */
    private static void transferAndSync() throws InterruptedException {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ricc_datapacket");
        ListView packets = (ListView) Forms.open(parameter, null);
        Forms.select(packets, List.of(40001L));
        Forms.operate(packets, "createtransfer");
        List<IFormView> open = Forms.opened();
        // After createtransfer, the transfer page is the most recently opened view.
        FormView page = (FormView) open.get(open.size() - 1);
        page.getModel().setValue("targetdatacenter", 138000000000080001L);
        page.getModel().setValue("targetdatacenteruser", "13900000001");
        Forms.operate(page, "transfer");
        // The Yes answer goes to the dialog raised by the transfer operation, and waitForTasks
        // lets the background sync finish before the tests read apps and logs.
        Forms.answer(MessageBoxResult.Yes);
        Runner.waitForTasks();
    }

    private static List<String> targetApps() {
        RequestContext here = RequestContext.get();
        // Queries must run against the target data center; the finally block restores the caller's
        // context so later lookups in the test hit the original one, even if the query throws.
        RequestContext.set(new RequestContext(DataCenter.of("target")));
        try {
            // Each app is rendered as number@cloud id and sorted by number, for example
            // demo_app1@CLD_TARGET.
            return QueryServiceHelper.query("bos_devportal_bizapp", "number,bizcloud.id", null, "number").stream()
                    .map(app -> app.getString("number") + "@" + app.getString("bizcloud.id")).collect(Collectors.toList());
        } finally {
            RequestContext.set(here);
        }
    }

    private static DynamicObject syncLog() {
        // The sync log is the ricc_log row of optype 5; both tests read the first entry of its
        // synlogentry collection.
        return BusinessDataServiceHelper.loadSingle("ricc_log", new QFilter("optype", "=", "5").toArray());
    }

    @Test
    void syncedPacketDeploysTheAppsIntoTheTargetCloud() throws Exception {
        transferAndSync();

        assertEquals(List.of("demo_app1@CLD_TARGET", "demo_app2@CLD_TARGET"), targetApps());
        DynamicObject entry = syncLog().getDynamicObjectCollection("synlogentry").get(0);
        assertEquals("1", entry.getString("entrysynstatus"));
        assertTrue(entry.getString("synlog_tag").endsWith("同步成功。"), entry.getString("synlog_tag"));
    }

    @Test
    void packetWithoutItsCloudIsRefused() throws Exception {
        DynamicObject packet = BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket");
        // Overwriting custparam_tag with a cloudId of CLD_DEMO replaces what the export wrote for
        // the sub-packet. The test expects this to make the sync fail with status 2 and to deploy
        // none of the demo apps.
        packet.getDynamicObjectCollection("subdatapacket").get(0).set("custparam_tag", "{\"cloudId\": \"CLD_DEMO\"}");
        SaveServiceHelper.save(new DynamicObject[]{packet});
        transferAndSync();

        DynamicObject entry = syncLog().getDynamicObjectCollection("synlogentry").get(0);
        assertEquals("2", entry.getString("entrysynstatus"));
        assertEquals("元数据传输包异常，无法获取元数据包需要部署到的业务云。", entry.getString("synlog_tag"));
        assertFalse(targetApps().stream().anyMatch(app -> app.startsWith("demo_app")));
    }
}
