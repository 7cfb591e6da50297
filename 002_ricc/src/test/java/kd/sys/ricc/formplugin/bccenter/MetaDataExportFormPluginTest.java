/*
 * Tests the metadata export page and provides openPage and exportApps, which other tests use to
 * fill packet 40001. The page opens over a main view; apps are checked in the tree and added, then
 * the confirm button opens a packet picker whose returnpacket operation packs the chosen apps into
 * packet 40001. The tests check the produced zip, the export permission, tips on empty selections,
 * hiding of the maker's own isv apps, rows added by uploaded SQL, and refusal of a second pack
 * while a run of six apps is going. After each test the schedule hold is released and web servers
 * are stopped.
 */
package kd.sys.ricc.formplugin.bccenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.DataCenter;
import host.Forms;
import host.Runner;
import host.Schedule;
import host.Seed;
import host.Ui;
import host.Users;
import host.WebServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.TestData;

public class MetaDataExportFormPluginTest {

    @BeforeEach
    void start() {
        TestData.start("metadata.json");
    }

    @AfterEach
    void stop() {
        // Releasing the hold here keeps a test that set it from leaving later tests' tasks
        // waiting.
        Schedule.hold(false);
        WebServer.stopAll();
    }

    private static FormView last() {
        List<IFormView> open = Forms.opened();
        return (FormView) open.get(open.size() - 1);
    }

    /** The export page as the main view opens it; null when it is refused. */
    public static FormView openPage() {
        FormShowParameter main = new FormShowParameter();
        main.setFormId("mainview");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_metadata_export");
        // The export page is opened with the main view as its parent; Forms.open returns null when
        // the page refuses to open.
        return Forms.open(parameter, Forms.open(main, null));
    }

    /** The apps checked in the left tree and added to the chosen ones. */
    private static void addApps(FormView page, String... appIds) {
        TreeView tree = page.getControl("treeviewap");
        for (String appId : appIds) {
            // Each app is checked like a user click, and btn_addnode then moves all checked apps
            // into the chosen list.
            tree.fireNodeCheck(appId);
        }
        Forms.click(page, "btn_addnode");
    }

    /** The packet chosen in the picker that the confirm button opens. */
    private static void choosePacket(FormView page) {
        Forms.click(page, "metaconfirm");
        // The picker opened by metaconfirm is the last opened view.
        ListView picker = (ListView) last();
        Forms.select(picker, List.of(40001L));
        Forms.operate(picker, "returnpacket");
    }

    /** The apps exported into the packet from the page, as the user does it. */
    public static void exportApps(String... appIds) {
        FormView page = openPage();
        addApps(page, appIds);
        choosePacket(page);
    }

    private static List<DynamicObject> subPackets() {
        return BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket").getDynamicObjectCollection("subdatapacket");
    }

    private static List<String> entries(InputStream in) throws IOException {
        List<String> names = new ArrayList<>();
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            String name = entry.getName();
            names.add(name);
            // A nested zip is read whole and listed recursively, with each inner name joined to
            // the outer one as outer!inner, for example
            // dm/demo_cloud-demo_app1-dm.zip!…/metadata/app_APP_C1.json.
            if (name.endsWith(".zip")) {
                entries(new ByteArrayInputStream(zip.readAllBytes())).forEach(inner -> names.add(name + "!" + inner));
            }
        }
        return names;
    }

    @Test
    void twoAppsGoIntoThePacketAsOneZip() throws IOException {
        exportApps("APP_C1", "APP_C2");

        assertTrue(Ui.drain().containsAll(List.of("success: 元数据打包成功,请到传输包列表界面查看。", "closed: ricc_metadata_export")));
        // Both apps land in a single sub-packet, whose custparam_tag records the cloud number.
        assertEquals(1, subPackets().size());
        DynamicObject subPacket = subPackets().get(0);
        assertEquals("demo_cloud", JSON.parseObject(subPacket.getString("custparam_tag")).getString("cloudNumber"));
        String url = subPacket.getDynamicObjectCollection("subdatapacketfile").get(0).getDynamicObject("fbasedataid").getString("url");
        List<String> entries;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            entries = entries(in);
        }
        assertTrue(entries.contains("appInfo.xml"), entries.toString());
        assertTrue(entries.stream().anyMatch(e -> e.startsWith("dm/demo_cloud-demo_app1-dm.zip!") && e.endsWith("/metadata/app_APP_C1.json")), entries.toString());
        assertTrue(entries.stream().anyMatch(e -> e.startsWith("dm/demo_cloud-demo_app2-dm.zip!") && e.endsWith("/metadata/app_APP_C2.json")), entries.toString());
    }

    @Test
    void userWithoutTheExportPermissionIsRefused() {
        RequestContext.get().setCurrUserId(10002L);
        assertNull(openPage());
        assertTrue(Ui.drain().contains("not opened: ricc_metadata_export: 没有开发平台导出权限，请先添加导出权限后再试。"));

        // Once the permission is granted on bos_devportal_bizapplist, the same user opens the
        // page.
        Users.grant(10002L, "bos_devportal_bizapplist", "4730fc9f000004ae");
        assertEquals("ricc_metadata_export", openPage().getEntityId());
    }

    @Test
    void eachButtonTipsWhenNothingIsChecked() {
        FormView page = openPage();
        Ui.drain();
        for (String button : List.of("btn_addnode", "btn_delnode", "metaconfirm", "appseqbutton")) {
            Forms.click(page, button);
        }
        // The SQL upload item gives its own tip, because no app has been configured yet.
        Forms.itemClick(page, "sqltoolbarap", "uploaddbsql", null);
        assertEquals(List.of("tip: 请选择需要制作的元数据。", "tip: 请选择需要移除的元数据。", "tip: 请选择需要导出的元数据。",
                "tip: 请选择需要导出的元数据。", "tip: 请先在【配置元数据】环节选中要导出的应用信息"), Ui.drain());
        // None of the clicks opened a new view.
        assertEquals(page, last());
    }

    /** The data center's developer and an app of its own, both of the given isv. */
    private static void ownApp(String isv, String appId, String name) {
        // Sets the data center's isv setting to the given value and saves an app of that isv in
        // CLD_DEMO, so the developer and the app share the isv.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bos_dcsetting", new QFilter("number", "=", "isv").toArray());
        setting.set("value", isv);
        DataCenter.current().save(setting);
        DataCenter.current().save(Seed.object("bos_devportal_bizapp", Map.of("id", appId, "number", appId.toLowerCase(),
                "name", name, "bizcloud", "CLD_DEMO", "isv", isv)));
    }

    @Test
    void appsOfTheMakersOwnIsvAreNeverListed() throws IllegalAccessException {
        // The maker's own isv is one of the plug-in's constants: of them all, only an app of its
        // value is hidden although the data center's isv is the same.
        List<String> hidden = new ArrayList<>();
        // Setup is rerun for each public constant so the app saved in the previous round is gone.
        // A constant counts as hidden only when the page then reports that no exportable app
        // exists.
        for (java.lang.reflect.Field constant : MetaDataExportFormPlugin.class.getFields()) {
            start();
            ownApp((String) constant.get(null), "APP_OWN", "自有应用");
            openPage();
            if (Ui.drain().contains("message: 不存在可以导出的二开应用和拓展应用，请先去开发平台创建二开应用。")) {
                hidden.add((String) constant.get(null));
            }
        }
        assertEquals(1, hidden.size(), hidden.toString());
        String maker = hidden.get(0);

        // The query tells isv values apart by case; the plug-in's own check does not.
        ownApp(maker.toUpperCase(), "APP_OWN2", "自有应用2");
        FormView page = openPage();
        assertTrue(Ui.drain().contains("tip: 不允许导出非本开发商下的应用：【自有应用2】"));
        TreeView tree = page.getControl("treeviewap");
        Exception refused = assertThrows(IllegalArgumentException.class, () -> tree.fireNodeCheck("APP_OWN2"));
        assertEquals("no tree node APP_OWN2", refused.getMessage());
    }

    @Test
    void uploadedTableAndDataSqlAddTheirRows() {
        FormView page = openPage();
        addApps(page, "APP_C1");
        Forms.itemClick(page, "sqltoolbarap", "uploaddbsql", null);
        // Simulates the upload dialog: it returns the file name mapped to its path, the app, the
        // SQL type and the database. The dialog is then closed before the next upload opens.
        last().returnDataToParent(JSON.parseObject("{\"urlinfo\": [{\"t.sql\": \"/sql/t.sql\"}], \"belongappid\": \"APP_C1\","
                + " \"sourcetype\": \"建表SQL\", \"database\": \"sys\"}"));
        last().close();
        Forms.itemClick(page, "sqltoolbarap", "uploadpresql", null);
        last().returnDataToParent(JSON.parseObject("{\"urlinfo\": [{\"d.sql\": \"/sql/d.sql\"}], \"belongappid\": \"APP_C1\","
                + " \"sourcetype\": \"预置数据SQL\", \"database\": \"sys\"}"));
        last().close();

        List<DynamicObject> rows = page.getModel().getEntryEntity("sqlentryentity");
        assertEquals(2, rows.size());
        // The table SQL row shows the app's name for APP_C1, and the data SQL row is checked
        // through its urlpath.
        assertEquals("t.sql|建表SQL|演示应用1", rows.get(0).getString("sqlname") + "|" + rows.get(0).getString("sqltype")
                + "|" + rows.get(0).getString("sqlappname"));
        assertEquals("d.sql|预置数据SQL|/sql/d.sql", rows.get(1).getString("sqlname") + "|" + rows.get(1).getString("sqltype")
                + "|" + rows.get(1).getString("urlpath"));
    }

    @Test
    void moreThanFiveAppsRunAsOneTaskAtATime() throws Exception {
        // Holding the schedule keeps the pack from finishing, so the second confirm below happens
        // while the first run is still in progress.
        Schedule.hold(true);
        FormView page = openPage();
        addApps(page, "APP_C1", "APP_C2", "APP_C3", "APP_C4", "APP_C5", "APP_C6");
        choosePacket(page);
        FormView progress = last();
        // With six apps, more than five, confirming opens the ricc_addpacketprogress page.
        assertEquals("ricc_addpacketprogress", progress.getEntityId());

        // A second confirm during the run is refused with a tip and opens no new view.
        choosePacket(page);
        assertTrue(Ui.drain().contains("tip: 已经有任务在执行元数据打包了，请等待任务执行结束之后再发起"));
        assertEquals(progress, last());

        // Once the tasks finish, the progress page shows six successes and all apps sit in the one
        // sub-packet.
        Runner.waitForTasks();
        assertTrue(progress.isVisible("successpanel"));
        assertEquals("6", ((Label) progress.getControl("successall")).getText());
        assertEquals(1, subPackets().size());
        // The optype 3 log records the six successes against packet 40001.
        DynamicObject log = QueryServiceHelper.queryOne("ricc_log", "state,successcount,packet.id",
                new QFilter("optype", "=", "3").toArray());
        assertEquals(6, log.getInt("successcount"));
        assertEquals(40001L, log.getLong("packet.id"));
    }
}
