/*
 * Tests SubDataPacketDispatch against a data center seeded from SEED. The seed holds two users, a
 * demo_dept basedata whose manager references bos_user, items c_user and c_dept, and packet PK001.
 * Each test exports selected rows, saves the sub-packet into packet 40001, and in some cases
 * imports it again. The tests cover the JSON file content, a reference kept across a recreate, a
 * batch rolled back as a whole, and an unknown guide.
 */
package kd.sys.ricc.business.datapacket.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.DataCenter;
import host.Seed;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class SubDataPacketDispatchTest {
    /**
     * c_dept lists number as its key field, so an import matches departments by number. c_user has
     * no key fields.
     */
    private static final String SEED = "{"
            + "\"definitions\": {\"demo_dept\": {\"type\": \"basedata\", \"fields\": {\"number\": \"text\", \"manager\": \"basedata bos_user\"}}},"
            + "\"user\": {\"id\": 10001, \"number\": \"admin\", \"name\": \"管理员\", \"isadmin\": true},"
            + "\"data\": {"
            + " \"ricc_initconfig\": [{\"id\": 1367275628033736704, \"storagepath\": \"/ricc\", \"packsizelimit\": 200}],"
            + " \"bos_user\": [{\"id\": 20001, \"number\": \"zhangsan\", \"name\": \"张三\"},"
            + "               {\"id\": 20002, \"number\": \"lisi\", \"name\": \"李四\"}],"
            + " \"demo_dept\": [{\"id\": 50001, \"number\": \"D01\", \"manager\": 20002},"
            + "               {\"id\": 50002, \"number\": \"D02\", \"manager\": 20001}],"
            + " \"bos_formmeta\": [{\"id\": \"USERFORM\", \"number\": \"bos_user\", \"modeltype\": \"BaseFormModel\"},"
            + "                    {\"id\": \"DEPTFORM\", \"number\": \"demo_dept\", \"modeltype\": \"BaseFormModel\"}],"
            + " \"ricc_configitems\": [{\"id\": 30001, \"number\": \"c_user\", \"name\": \"人员\", \"page\": \"USERFORM\","
            + "                         \"importtype\": \"json\"},"
            + "                        {\"id\": 30002, \"number\": \"c_dept\", \"name\": \"部门\", \"page\": \"DEPTFORM\","
            + "                         \"importtype\": \"json\", \"keyfields\": \",number,\"}],"
            + " \"ricc_datapacket\": [{\"id\": 40001, \"number\": \"PK001\", \"name\": \"人员传输包\"}]}}";

    /**
     * The same selected packet row is reused, and its number is set again in each start.
     */
    private final ListSelectedRow packet = new ListSelectedRow(40001L);

    @BeforeEach
    void start() {
        DataCenter.start("test");
        Seed.dataCenter(JSON.parseObject(SEED));
        packet.setNumber("PK001");
    }

    private static ListSelectedRowCollection rows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    @Test
    void selectedRowsBecomeAJsonSubPacketOfThePacket() throws Exception {
        // Arguments 30001, packet, rows, null and the empty map are the guide id, target packet,
        // selected rows, page id and custom params.
        SdpOutputParams out = SubDataPacketDispatch.exportPacket("1", 30001L, packet, rows(20001L, 20002L), null,
                Collections.emptyMap(), null);
        assertTrue(out.isSuccess(), out.getErrorStr());
        // exportPacket only builds the sub-packet, and saveSubDataPacket attaches it to packet
        // 40001.
        SubDataPacketDispatch.saveSubDataPacket(40001L, (DynamicObject) out.getParam().get("subDataPacket"));

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket");
        // One saved sub-packet gives a sub-packet count of 1.
        assertEquals(1, saved.getInt("subpacketcount"));
        DynamicObject entry = saved.getDynamicObjectCollection("subdatapacket").get(0);
        assertEquals(30001L, entry.getDynamicObject("bizobject").getPkValue());
        // The sub-packet's first file entry references an attachment, and its url is read back
        // through the attachment file service.
        DynamicObject file = entry.getDynamicObjectCollection("subdatapacketfile").get(0).getDynamicObject("fbasedataid");
        JSONObject content;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getString("url"))) {
            content = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("bos_user", content.getString("entityType"));
        // The JSON content is keyed by each row's primary key as a string, and each key holds that
        // row's data.
        assertEquals("zhangsan", content.getJSONObject("20001").getJSONObject("data").getString("number"));
        assertEquals("李四", content.getJSONObject("20002").getJSONObject("data").getJSONObject("name").getString("zh_CN"));
    }

    @Test
    void aRowRecreatedByTheImportKeepsItsReference() {
        SdpOutputParams out = SubDataPacketDispatch.exportPacket("1", 30002L, packet, rows(50001L), null,
                Collections.emptyMap(), null);
        SubDataPacketDispatch.saveSubDataPacket(40001L, (DynamicObject) out.getParam().get("subDataPacket"));
        // D01 is deleted after export, so the import has to recreate it by its key field number.
        DeleteServiceHelper.delete("demo_dept", new QFilter("id", "=", 50001L).toArray());

        SdpOutputParams in = importDeptSubPacket();
        assertTrue(in.isSuccess(), in.getErrorStr());
        DynamicObject dept = BusinessDataServiceHelper.loadSingle("demo_dept", new QFilter("number", "=", "D01").toArray());
        // The recreated D01 still points at manager 20002, whose number is lisi.
        assertEquals("lisi", dept.getDynamicObject("manager").getString("number"));
    }

    @Test
    void aBatchRolledBackForOneOfItsRowsReportsNoSuccessForAnyOfThem() {
        SdpOutputParams out = SubDataPacketDispatch.exportPacket("1", 30002L, packet, rows(50001L, 50002L), null,
                Collections.emptyMap(), null);
        SubDataPacketDispatch.saveSubDataPacket(40001L, (DynamicObject) out.getParam().get("subDataPacket"));
        // All departments are deleted, and so is user 20002. D01's manager then cannot resolve,
        // while D02's manager 20001 still can.
        DeleteServiceHelper.delete("demo_dept", null);
        DeleteServiceHelper.delete("bos_user", new QFilter("id", "=", 20002L).toArray());

        SdpOutputParams in = importDeptSubPacket();
        assertFalse(in.isSuccess());
        // Although D02 could resolve on its own, the whole batch is rolled back, giving 0
        // succeeded and 2 failed.
        assertEquals(0, in.getParam().get("successCount"));
        assertEquals(2, in.getParam().get("failedCount"));
        assertTrue(in.getErrorStr().startsWith("共2条数据，处理成功0条数据"), in.getErrorStr());
        // No department exists after the import, so D02 was not saved either.
        assertFalse(QueryServiceHelper.exists("demo_dept", new QFilter[0]));
    }

    /** Imports the department sub-packet that the packet's one attachment holds. */
    private static SdpOutputParams importDeptSubPacket() {
        Map<String, Object> param = new HashMap<>();
        param.put("guideInfo", BusinessDataServiceHelper.loadSingle(30002L, "ricc_configitems"));
        // queryOne without a filter picks up the only attachment that the earlier export created.
        DynamicObject file = QueryServiceHelper.queryOne("bd_attachment", "url,name", null);
        param.put("fileUrl", file.getString("url"));
        param.put("fileName", file.getString("name"));
        return SubDataPacketDispatch.importPacket("1", param);
    }

    @Test
    void unknownGuideIsReportedAndNothingIsSaved() {
        // Guide 39999 is not among the seeded configuration items.
        SdpOutputParams out = SubDataPacketDispatch.exportPacket("1", 39999L, packet, rows(20001L), null,
                Collections.emptyMap(), null);
        assertFalse(out.isSuccess());
        assertTrue(out.getErrorStr().startsWith(SubDataPacketDispatch.getNotFoundGuideData()));
        // A failed export leaves no attachment behind and does not change the packet's sub-packet
        // count of 0.
        assertFalse(QueryServiceHelper.exists("bd_attachment", new kd.bos.orm.query.QFilter[0]));
        assertEquals(0, BusinessDataServiceHelper.loadSingle(40001L, "ricc_datapacket").getInt("subpacketcount"));
    }
}
