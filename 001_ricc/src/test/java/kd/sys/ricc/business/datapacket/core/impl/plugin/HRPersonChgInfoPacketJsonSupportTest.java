/*
 * Round-trips demo_chgtype rows, together with the hpfs_chgaction and hpfs_chgrule rows they
 * reference, through configuration item 30005 seeded from hr-chgtype.json. The single test exports
 * two change types, then renames one action and deletes another action, a rule and one change
 * type. It then imports the last sub-packet back.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class HRPersonChgInfoPacketJsonSupportTest {

    @Test
    void changeTypesComeBackWithTheirActionsAndRules() {
        // Seeding happens inside the test because this class has no @BeforeEach.
        PacketRun.start("hr-chgtype.json");
        SdpOutputParams export = PacketRun.export(30005L, 1380000000000073001L, 1380000000000073002L);
        assertTrue(export.isSuccess(), export.getErrorStr());
        // These edits and deletions come after the export, and the import must undo each one.
        DynamicObject action = BusinessDataServiceHelper.loadSingle(1380000000000071001L, "hpfs_chgaction");
        action.set("name", "入职（改）");
        SaveServiceHelper.save(new DynamicObject[]{action});
        DeleteServiceHelper.delete("hpfs_chgaction", new QFilter("id", "=", 1380000000000071002L).toArray());
        DeleteServiceHelper.delete("hpfs_chgrule", new QFilter("id", "=", 1380000000000072002L).toArray());
        DeleteServiceHelper.delete("demo_chgtype", new QFilter("id", "=", 1380000000000073002L).toArray());

        SdpOutputParams imported = PacketRun.importLast(30005L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        // The renamed action has its exported name again.
        assertEquals("入职", BusinessDataServiceHelper.loadSingle(1380000000000071001L, "hpfs_chgaction").getString("name"));
        // The deleted change type is back and references action A02.
        assertEquals("A02", BusinessDataServiceHelper.loadSingle(1380000000000073002L, "demo_chgtype").getString("chgaction.number"));
        List<String> rules = BusinessDataServiceHelper.loadSingle(1380000000000073001L, "demo_chgtype")
                .getDynamicObjectCollection("ruleentry").stream().map(row -> row.getString("chgrule.number")).collect(Collectors.toList());
        // The ruleentry rows keep their order, R01 then R02, including the rule that was deleted.
        assertEquals(List.of("R01", "R02"), rules);
    }
}
