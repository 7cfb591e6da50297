package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class VchtemplateImplTest {
    private static final long ITEM = 30021L;
    private static final long ORG = 1380000000000020001L;

    @BeforeEach
    void start() {
        PacketRun.start("vchtemplate.json");
    }

    private static void exportBoth() {
        SdpOutputParams export = PacketRun.export(ITEM, Map.of("org", ORG, "org_number", "1010"), null,
                1380000000000010001L, 1380000000000010002L);
        assertTrue(export.isSuccess(), export.getErrorStr());
    }

    @Test
    void templatesOfTheOrgAreImportedBack() {
        exportBoth();
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(1380000000000010001L, "ai_vchtemplate");
        changed.set("name", "改过的凭证");
        SaveServiceHelper.save(new DynamicObject[]{changed});
        DeleteServiceHelper.delete("ai_vchtemplate", new QFilter("number", "=", "VT-002").toArray());

        SdpOutputParams imported = PacketRun.importLast(ITEM);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals("销售出库凭证", BusinessDataServiceHelper.loadSingle(1380000000000010001L, "ai_vchtemplate").getString("name"));
        DynamicObject created = QueryServiceHelper.queryOne("ai_vchtemplate", "name,org", new QFilter("number", "=", "VT-002").toArray());
        assertEquals(ORG, created.getLong("org"));
    }

    @Test
    void exportWithoutAnOrgIsRefused() {
        SdpOutputParams export = PacketRun.export(ITEM, null, null, 1380000000000010001L);

        assertFalse(export.isSuccess());
        assertTrue(export.getErrorStr().contains("获取引入核算组织失败"), export.getErrorStr());
    }

    @Test
    void orgThatIsNoLongerAnAccountingOrgIsRefused() {
        exportBoth();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(ORG, "bos_org");
        org.getDynamicObjectCollection("structure").clear();
        SaveServiceHelper.save(new DynamicObject[]{org});
        DeleteServiceHelper.delete("ai_vchtemplate", new QFilter("number", "=", "VT-002").toArray());

        SdpOutputParams imported = PacketRun.importLast(ITEM);

        assertFalse(imported.isSuccess());
        assertTrue(imported.getErrorStr().contains("组织id：" + ORG + "，组织编码：1010"), imported.getErrorStr());
        assertFalse(QueryServiceHelper.exists("ai_vchtemplate", new QFilter("number", "=", "VT-002").toArray()));
    }
}
