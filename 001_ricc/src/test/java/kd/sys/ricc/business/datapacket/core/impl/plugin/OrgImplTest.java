/*
 * Round-trips organisations through configuration item 30007, seeded from org.json; each test
 * first exports three orgs into PK001. One test renames ORG01 and deletes ORG02, then expects both
 * restored with pattern, view and view parent. The other imports once, deletes pattern P02 and
 * imports again, expecting one org to fail on the missing pattern while the other two succeed.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class OrgImplTest {
    private static final long ORG01 = 1380000000000077001L;
    private static final long ORG02 = 1380000000000077002L;

    @BeforeEach
    void start() {
        PacketRun.start("org.json");
        // Exports ORG01, ORG02 and a third org; every test imports this sub-packet.
        SdpOutputParams export = PacketRun.export(30007L, ORG01, ORG02, 1380000000000077003L);
        assertTrue(export.isSuccess(), export.getErrorStr());
    }

    @Test
    void orgsComeBackWithTheirPatternAndViewParent() {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(ORG01, "bos_org");
        org.set("name", "总部（改）");
        SaveServiceHelper.save(new DynamicObject[]{org});
        DeleteServiceHelper.delete("bos_org", new QFilter("id", "=", ORG02).toArray());

        // The import must undo the rename of ORG01 and recreate the deleted ORG02.
        SdpOutputParams imported = PacketRun.importLast(30007L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(3, imported.getParam().get("successCount"));
        assertEquals("总部", BusinessDataServiceHelper.loadSingle(ORG01, "bos_org").getString("name"));
        // ORG02 is recreated with pattern P01 and a first structure row in view V01 under ORG01.
        DynamicObject back = BusinessDataServiceHelper.loadSingle(ORG02, "bos_org");
        assertEquals("P01", back.getString("orgpattern.number"));
        DynamicObject structure = back.getDynamicObjectCollection("structure").get(0);
        assertEquals("V01", structure.getString("view.number"));
        assertEquals("ORG01", structure.getString("viewparent.number"));
    }

    @Test
    void patternDeletedAfterAnEarlierImportIsReported() {
        // The first import must succeed, so that the failure below comes only from the deleted
        // pattern.
        assertTrue(PacketRun.importLast(30007L).isSuccess());
        DeleteServiceHelper.delete("bos_org_pattern", new QFilter("number", "=", "P02").toArray());

        SdpOutputParams imported = PacketRun.importLast(30007L);

        assertFalse(imported.isSuccess());
        // Two orgs import, ORG03 fails, and its message names the missing pattern code.
        assertEquals(2, imported.getParam().get("successCount"));
        assertEquals(1, imported.getParam().get("failedCount"));
        assertTrue(imported.getErrorStr().contains("组织单元编码ORG03，导入失败，在当前系统找不到编码为【P02】的组织形态。"), imported.getErrorStr());
    }
}
