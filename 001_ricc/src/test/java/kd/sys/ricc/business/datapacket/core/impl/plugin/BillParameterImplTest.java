/*
 * Round-trips a form's bill parameter through configuration item 30002, whose seed row names
 * BillParameterImpl as its custom import plugin. The inline seed defines the bill demo_salorder,
 * whose parameter form demo_salorder_param holds autoaudit and maxqty, starting at true and 5. One
 * test exports that parameter into PK001, overwrites the stored values and imports the saved file
 * back. The other test uploads a hand-written file whose entry lacks a type, and expects the
 * import to fail with the stored parameter left untouched.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.DataCenter;
import host.Seed;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class BillParameterImplTest {
    /**
     * The seed holds the form definitions, admin user 10001, the starting parameter values, and
     * rows for the init config, configuration item 30002 and packet 40001 (PK001). The plugin name
     * is taken from the class itself, so a rename keeps the seed in step.
     */
    private static final String SEED = "{"
            + "\"definitions\": {"
            + " \"demo_salorder\": {\"type\": \"bill\", \"billParameter\": \"demo_salorder_param\", \"fields\": {}},"
            + " \"demo_salorder_param\": {\"fields\": {\"autoaudit\": \"boolean\", \"maxqty\": \"integer\"}}},"
            + "\"user\": {\"id\": 10001, \"number\": \"admin\", \"isadmin\": true},"
            + "\"billParameters\": {\"demo_salorder\": {\"autoaudit\": true, \"maxqty\": 5}},"
            + "\"data\": {"
            + " \"ricc_initconfig\": [{\"id\": 1367275628033736704, \"storagepath\": \"/ricc\", \"packsizelimit\": 200}],"
            + " \"ricc_configitems\": [{\"id\": 30002, \"number\": \"c_billparam\", \"name\": \"单据参数\","
            + "   \"importtype\": \"custom\", \"plugin\": \"" + BillParameterImpl.class.getName() + "\"}],"
            + " \"ricc_datapacket\": [{\"id\": 40001, \"number\": \"PK001\"}]}}";

    @BeforeEach
    void start() {
        // Each test gets a fresh data center seeded from the string above.
        DataCenter.start("test");
        Seed.dataCenter(JSON.parseObject(SEED));
    }

    /**
     * Imports a file the way a sync does, passing only the configuration item and the file URL;
     * unlike PacketRun.importLast, it passes no file name and no custom parameters.
     */
    private static SdpOutputParams importFile(String url) {
        Map<String, Object> param = new HashMap<>();
        param.put("guideInfo", BusinessDataServiceHelper.loadSingle(30002L, "ricc_configitems"));
        param.put("fileUrl", url);
        return SubDataPacketDispatch.importPacket("1", param);
    }

    @Test
    void exportedParameterIsImportedBack() {
        ListSelectedRow packet = new ListSelectedRow(40001L);
        packet.setNumber("PK001");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow("demo_salorder"));
        // Exports the one selected form; a failed export has no sub-packet to save, which is why
        // success is asserted before saving.
        SdpOutputParams export = SubDataPacketDispatch.exportPacket("1", 30002L, packet, rows, null, Collections.emptyMap(), null);
        assertTrue(export.isSuccess(), export.getErrorStr());
        // Stores the sub-packet into packet 40001 so that its file entry can be read back below.
        SubDataPacketDispatch.saveSubDataPacket(40001L, (DynamicObject) export.getParam().get("subDataPacket"));
        // Overwrites the stored values so the import has something to restore: false and 1 must
        // become true and 5 again.
        ParameterWriter.saveBillParameter("demo_salorder", "{\"_Type_\":\"demo_salorder_param\",\"autoaudit\":false,\"maxqty\":1}");

        // The first sub-packet's first file holds the exported parameter, and its URL is what the
        // import reads.
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket")
                .getDynamicObjectCollection("subdatapacket").get(0);
        String url = entry.getDynamicObjectCollection("subdatapacketfile").get(0).getDynamicObject("fbasedataid").getString("url");
        SdpOutputParams imported = importFile(url);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(1, imported.getParam().get("successCount"));
        assertEquals(0, imported.getParam().get("failedCount"));
        DynamicObject parameter = ParameterReader.getBillParameter("demo_salorder");
        assertTrue(parameter.getBoolean("autoaudit"));
        assertEquals(5, parameter.getInt("maxqty"));
    }

    @Test
    void entryWithoutTypeIsRefused() {
        // One entry with formId and data, where data carries no _Type_ key, unlike the values
        // passed to saveBillParameter.
        String content = "[{\"formId\":\"demo_salorder\",\"data\":\"{\\\"autoaudit\\\":false,\\\"maxqty\\\":1}\"}]";
        // Uploads the content to the attachment file service to get a URL the import can read.
        String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem("p.json", "/test/p.json",
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));

        SdpOutputParams imported = importFile(url);

        assertFalse(imported.isSuccess());
        // The entry is counted as failed and reported with the type-mismatch message.
        assertEquals(1, imported.getParam().get("failedCount"));
        assertTrue(imported.getErrorStr().contains("数据记录的类型和当前表单不匹配"), imported.getErrorStr());
        // maxqty is still the seeded 5, so the rejected entry wrote nothing.
        assertEquals(5, ParameterReader.getBillParameter("demo_salorder").getInt("maxqty"));
    }
}
