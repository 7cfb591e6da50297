package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

class WorkflowImplTest {
    private static final long MODEL_ITEM = 30011L;
    private static final long PROCESS_ITEM = 30012L;

    @BeforeEach
    void start() {
        PacketRun.start("workflow.json");
    }

    private static void change(String entity, Object pk, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entity);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static DynamicObject byKey(String entity, String key, String fields) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter("key", "=", key).toArray());
    }

    private static void export(long item, Object... pks) {
        AddPacketProgress progress = new AddPacketProgress("test");
        SdpOutputParams export = PacketRun.export(item, Collections.emptyMap(), progress, pks);
        assertTrue(export.isSuccess(), export.getErrorStr());
        assertEquals(String.valueOf(pks.length), progress.custData.get("complete"));
        assertEquals(String.valueOf(pks.length), progress.custData.get("total"));
    }

    @Test
    void modelsAreImportedBack() {
        export(MODEL_ITEM, 1380000000000060001L, 1380000000000060002L);
        change("wf_model", 1380000000000060001L, "name", "改过的审批");
        DeleteServiceHelper.delete("wf_model", new QFilter("key", "=", "wf_change").toArray());

        SdpOutputParams imported = PacketRun.importLast(MODEL_ITEM);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(2, imported.getParam().get("successCount"));
        assertEquals("审批", byKey("wf_model", "wf_audit", "name").getString("name"));
        assertEquals("demo_salorder", byKey("wf_model", "wf_change", "entrabill").getString("entrabill"));
    }

    @Test
    void modelWhoseKeyBelongsToAnotherBillIsRefused() {
        export(MODEL_ITEM, 1380000000000060001L);
        change("wf_model", 1380000000000060001L, "entrabill", "demo_purorder");

        SdpOutputParams imported = PacketRun.importLast(MODEL_ITEM);

        assertFalse(imported.isSuccess());
        assertEquals(1, imported.getParam().get("failedCount"));
        assertTrue(imported.getErrorStr().contains("已存在流程编码为 wf_audit 的其他单据流程"), imported.getErrorStr());
        assertEquals("demo_purorder", byKey("wf_model", "wf_audit", "entrabill").getString("entrabill"));
    }

    @Test
    void processesAreImportedAsNewVersions() {
        export(PROCESS_ITEM, 1380000000000050001L, 1380000000000050002L);
        DeleteServiceHelper.delete("wf_processdefinition", new QFilter("key", "=", "wf_change").toArray());

        SdpOutputParams imported = PacketRun.importLast(PROCESS_ITEM);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(2, imported.getParam().get("successCount"));
        DynamicObject audit = QueryServiceHelper.queryOne("wf_processdefinition", "id,version",
                new QFilter("key", "=", "wf_audit").and("version", "=", 2).toArray());
        assertTrue(QueryServiceHelper.exists("wf_processconfig_scheme",
                new QFilter("processdefinitionid", "=", audit.getLong("id")).toArray()));
        assertEquals(1, byKey("wf_processdefinition", "wf_change", "version").getInt("version"));
    }

    @Test
    void mobileSummaryOfAnotherBillIsRefused() {
        export(PROCESS_ITEM, 1380000000000050001L);
        DynamicObject summary = BusinessDataServiceHelper.loadSingle("wf_mbillsummary_cfg", new QFilter("number", "=", "mb_salorder").toArray());
        change("wf_mbillsummary_cfg", summary.getPkValue(), "billtype", "PURORDER");

        SdpOutputParams imported = PacketRun.importLast(PROCESS_ITEM);

        assertFalse(imported.isSuccess());
        assertTrue(imported.getErrorStr().contains("移动单据摘要设置【mb_salorder】已经存在，但对应的单据实体不相同"), imported.getErrorStr());
        assertEquals(1, QueryServiceHelper.query("wf_processdefinition", "id", new QFilter("key", "=", "wf_audit").toArray()).size());
    }

    @Test
    void processWhoseBillIsNoFormFailsWithItsReason() {
        change("wf_processdefinition", 1380000000000050002L, "entrabill", "demo_gone");
        export(PROCESS_ITEM, 1380000000000050002L);

        SdpOutputParams imported = PacketRun.importLast(PROCESS_ITEM);

        assertFalse(imported.isSuccess());
        assertEquals(1, imported.getParam().get("failedCount"));
        assertTrue(imported.getErrorStr().contains("单据 demo_gone 不存在，不能导入。"), imported.getErrorStr());
    }
}
