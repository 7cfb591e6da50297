/*
 * Tests the operations of the ricc_datapacket list, with each test selecting rows and running one
 * operation on the list: copy, view logs, download, sync, upload, query transfer tasks and new.
 * Results are read from the messages drained from Ui and from the newest opened view.
 * addUserToPacket packs user 20001 into a packet as a sub-packet and refreshes the list, and the
 * download, sync and upload tests need it first. The packet picker ricc_datapacket_lo is tested by
 * opening it on top of the list.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.Runner;
import host.Ui;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.download.DataPacketDownLoader;
import kd.sys.ricc.common.util.FileUtils;

class PacketManageListPluginTest {
    private ListView list;

    @BeforeEach
    void start() {
        // Every test reads packets 40001 to 40003 and their logs and tasks from the packets.json
        // data set.
        TestData.start("packets.json");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ricc_datapacket");
        list = (ListView) Forms.open(parameter, null);
        // Drops the messages from opening the list, so each test's first drain holds only its own.
        Ui.drain();
    }

    private static IFormView last() {
        List<IFormView> open = Forms.opened();
        return open.get(open.size() - 1);
    }

    @Test
    void onlyAManualPacketIsCopied() {
        // Packet 40002 was not added by hand, so copy gives the tip and no page opens.
        Forms.select(list, List.of(40002L));
        Forms.operate(list, "copy");
        assertEquals(List.of("tip: 仅手工新增的传输包才允许复制"), Ui.drain());
        assertEquals(list, last());

        Forms.select(list, List.of(40001L));
        Forms.operate(list, "copy");
        FormView copy = (FormView) last();
        assertEquals("ricc_datapacket", copy.getEntityId());
        // The copy carries the name over but has no primary key, so saving it makes a new packet.
        assertEquals("人员传输包", copy.getModel().getValue("name"));
        assertEquals(null, copy.getModel().getDataEntity().getPkValue());
    }

    @Test
    void viewLogsOpensTheLogsOfTheSelectedPacket() {
        Forms.select(list, List.of());
        Forms.operate(list, "viewlogs");
        // With nothing selected, the tip is the second message drained, so only that one is
        // compared.
        assertEquals(List.of("tip: 请选择需要查看日志的传输包。"), Ui.drain().subList(1, 2));
        assertEquals(list, last());

        Forms.select(list, List.of(40002L));
        Forms.operate(list, "viewlogs");
        ListView logs = (ListView) last();
        // The log list opened for 40002 is limited to that packet's one log, LOG002.
        assertEquals(1, logs.getRows().size());
        assertEquals("LOG002", logs.getRows().get(0).getString("billno"));
    }

    /** Packs the user 20001 into the packet as a sub-packet, as adding the row to the packet does. */
    private void addUserToPacket(long packetId) {
        ListSelectedRow packet = new ListSelectedRow(packetId);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(20001L));
        SdpOutputParams export = SubDataPacketDispatch.exportPacket("1", 30001L, packet, rows, null, Collections.emptyMap(), null);
        SubDataPacketDispatch.saveSubDataPacket(packetId, (DynamicObject) export.getParam().get("subDataPacket"));
        // Refreshes the list so its rows show the new sub-packet.
        Forms.refresh(list);
    }

    @Test
    void downloadGivesAZipOfTheSubPacketFiles() {
        addUserToPacket(40001L);

        Forms.select(list, List.of());
        Forms.operate(list, "download");
        assertEquals(List.of("tip: 请选择需要下载的传输包。"), Ui.drain());

        Forms.select(list, List.of(40001L));
        Forms.operate(list, "download");
        String download = Ui.drain().stream().filter(s -> s.startsWith("download: ")).findFirst().orElse("");
        // The zip holds the packet's ricc_datapacket.json and a file starting with c_user_ for the
        // packed user.
        assertTrue(download.contains("[ricc_datapacket.json, c_user_"), download);
    }

    @Test
    void syncImportsTheSelectedPacketAndLogsIt() throws InterruptedException {
        addUserToPacket(40002L);
        // User 20001 is deleted after packing, so only the sync can bring zhangsan back.
        DeleteServiceHelper.delete("bos_user", new QFilter("id", "=", 20001L).toArray());

        Forms.select(list, List.of(40002L));
        Forms.operate(list, "sync");
        // The sync only starts once the confirm is answered Yes, and then the progress page opens.
        Forms.answer(MessageBoxResult.Yes);
        assertEquals("ricc_syncdataprogress", ((FormView) last()).getEntityId());
        Runner.waitForTasks();

        assertEquals("张三", QueryServiceHelper.queryOne("bos_user", "name", new QFilter("number", "=", "zhangsan").toArray()).getString("name"));
        DynamicObject log = BusinessDataServiceHelper.loadSingle("ricc_log", new QFilter("optype", "=", "0").toArray());
        assertEquals("1", log.getString("state"));
        // The sync is logged with optype 0 and state 1, with one entry for the one sub-packet.
        assertEquals(1, log.getDynamicObjectCollection("synlogentry").size());
        // After the sync ends, the newest view shows ricc_log.
        assertEquals("ricc_log", Forms.entityOf(last().getFormShowParameter()));
    }

    @Test
    void uploadSavesADownloadedPacketAndRefusesAnotherFile() throws Exception {
        addUserToPacket(40001L);
        String dir = FileUtils.generateLocalPath();
        FileUtils.checkAndCreateDir(dir);
        // Writes the downloaded zip of packet 40001 into a local folder and reads back its bytes.
        byte[] zip = Files.readAllBytes(Paths.get(DataPacketDownLoader.packetToZip(
                BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket"), dir, "PK001.zip")));
        // Runs the setup again and deletes PK001, so the upload has to create the packet anew.
        start();
        DeleteServiceHelper.delete("ricc_datapacket", new QFilter("number", "=", "PK001").toArray());
        Forms.refresh(list);

        Forms.operate(list, "upload");
        // A zip without the packet's data file is refused with an error naming the file.
        upload((FormView) last(), "other.zip", new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertTrue(Ui.drain().contains("error: 传输包上传失败：传输包“other.zip”的数据文件缺失。"));
        upload((FormView) last(), "PK001.zip", zip);

        // The accepted upload closes the upload page, leaving the list as the newest view.
        assertEquals(list, last());
        assertTrue(Ui.drain().contains("success: 导入成功"));
        DynamicObject packet = BusinessDataServiceHelper.loadSingle("ricc_datapacket", new QFilter("number", "=", "PK001").toArray());
        // An uploaded packet gets datasource "1" and its one sub-packet.
        assertEquals("1", packet.getString("datasource"));
        assertEquals(1, packet.getDynamicObjectCollection("subdatapacket").size());
    }

    /** The user uploads a file into the upload page's file control. */
    private static void upload(FormView page, String name, byte[] data) {
        Control control = page.getControl("packetfile");
        // Stores the bytes in the temp file cache; the upload listeners read the file from the
        // returned url.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, data, 60);
        UploadEvent event = new UploadEvent(control, new Object[]{Map.of("url", url, "name", name)});
        // Hands the event to every upload listener of the control, as an upload from the page
        // would.
        control.getUploadListeners().forEach(listener -> listener.upload(event));
    }

    @Test
    void transferTasksAreQueriedForOnePacketWithTasks() {
        Forms.select(list, List.of(40001L, 40002L));
        Forms.operate(list, "querytransfertask");
        // Query transfer tasks takes exactly one packet.
        assertTrue(Ui.drain().contains("tip: 只能勾选一条数据！"));

        Forms.select(list, List.of(40003L));
        Forms.operate(list, "querytransfertask");
        // Packet PK003 has no transfer task, so a tip comes and no list opens.
        assertTrue(Ui.drain().contains("tip: 传输包【PK003】暂未创建传输任务！"));

        Forms.select(list, List.of(40002L));
        Forms.operate(list, "querytransfertask");
        ListView tasks = (ListView) last();
        // For 40002 the opened task list shows only its task TT002.
        assertEquals(1, tasks.getRows().size());
        assertEquals("TT002", tasks.getRows().get(0).getString("number"));
    }

    @Test
    void aNewPacketIsSelectedWhenItsBillCloses() {
        Forms.operate(list, "new");
        FormView bill = (FormView) last();
        bill.getModel().setValue("number", "PK009");
        bill.getModel().setValue("name", "新建传输包");
        Forms.operate(bill, "save");
        // Closing the saved bill takes the user back to the list with the new packet selected.
        bill.close();

        assertEquals(List.of(bill.getModel().getDataEntity().getPkValue()), List.of(list.getSelectedRows().getPrimaryKeyValues()));
    }

    @Test
    void thePickerReturnsOneChosenPacket() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ricc_datapacket_lo");
        // The picker is opened as if from metadata, with the list as its parent.
        parameter.setCustomParam("dataPacketOpenFrom", "openFromMetadata");
        ListView picker = (ListView) Forms.open(parameter, list);
        Ui.drain();
        Forms.select(picker, List.of());
        Forms.operate(picker, "returnpacket");
        // An empty selection and a selection of two are both refused with tips.
        assertTrue(Ui.drain().contains("tip: 请选择需要传输包。"));
        Forms.select(picker, List.of(40001L, 40002L));
        Forms.operate(picker, "returnpacket");
        assertTrue(Ui.drain().contains("tip: 只能选择一条记录。"));

        Forms.select(picker, List.of(40003L));
        Forms.operate(picker, "returnpacket");
        // One chosen packet is returned under "selectedPacket" as a ListSelectedRow, and the
        // picker closes.
        assertEquals("PK003", ((ListSelectedRow) ((Map<?, ?>) picker.getReturnData()).get("selectedPacket")).getNumber());
        assertEquals(list, last());
    }
}
