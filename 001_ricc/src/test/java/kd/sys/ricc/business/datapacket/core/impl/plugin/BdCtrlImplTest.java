/*
 * Checks that base-data control strategies survive a round trip through a sub-packet. Each test
 * reseeds from bd-ctrl.json and exports two strategy rows under configuration item 30004 into
 * PK001. It then alters or deletes rows in the target and imports that last sub-packet back
 * through PacketRun. The checks cover the restored plugin, field configs and control rules, the
 * refusal of a non-admin user, and a partial import where one strategy fails on a frozen org while
 * the other succeeds.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class BdCtrlImplTest {
    /**
     * Id of a bd_bddefctrlstrtgy row; it is one of the two exported rows, and its plugin field is
     * cleared and expected back in the first test.
     */
    private static final long CUSTOMER = 1380000000000052001L;

    @BeforeEach
    void start() {
        // Every test reseeds first, so deletions made in one test never reach another.
        PacketRun.start("bd-ctrl.json");
        SdpOutputParams export = PacketRun.export(30004L, CUSTOMER, 1380000000000052002L);
        // The export must succeed, since importLast reads the sub-packet that this export saved
        // into PK001.
        assertTrue(export.isSuccess(), export.getErrorStr());
    }

    /**
     * Each control rule as base data number, org number and strategy joined by colons, for example
     * demo_customer:ORG02:6, ordered by id so the list compares to a fixed expectation.
     */
    private static List<String> rules() {
        return QueryServiceHelper.query("bd_bdctrlstrtgy", "basedataview.basedata.number b,cu.number o,ctrlstrategy s", null, "id")
                .stream().map(r -> r.getString("b") + ":" + r.getString("o") + ":" + r.getString("s")).collect(Collectors.toList());
    }

    @Test
    void strategiesComeBackWithTheirFieldConfigsAndRules() {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle(CUSTOMER, "bd_bddefctrlstrtgy");
        // Damage the target before importing: clear the plugin, drop the taxno field config and
        // drop the ORG02 rule, so the import has each part to restore.
        strategy.set("plugin", "");
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        DeleteServiceHelper.delete("bd_ctrlstgyfieldcfg", new QFilter("number", "=", "taxno").toArray());
        DeleteServiceHelper.delete("bd_bdctrlstrtgy", new QFilter("cu.number", "=", "ORG02").toArray());

        SdpOutputParams imported = PacketRun.importLast(30004L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        // Both exported strategies count as successes.
        assertEquals(2, imported.getParam().get("successCount"));
        assertEquals("demo.CustomerCtrlPlugin", BusinessDataServiceHelper.loadSingle(CUSTOMER, "bd_bddefctrlstrtgy").getString("plugin"));
        // Two field configs in all, so the deleted taxno row is back.
        assertEquals(2, QueryServiceHelper.query("bd_ctrlstgyfieldcfg", "id", null).size());
        // The ORG02 rule is restored beside the untouched rules, in id order.
        assertEquals(List.of("demo_customer:ORG01:5", "demo_customer:ORG02:6", "demo_material:ORG03:5"), rules());
    }

    @Test
    void nonAdminIsRefused() {
        // The import runs as user 10002, which the expected error shows is refused as a
        // non-administrator.
        RequestContext.get().setCurrUserId(10002L);

        SdpOutputParams imported = PacketRun.importLast(30004L);

        assertFalse(imported.isSuccess());
        // Only the start of the error is compared, so text appended after the admin-only message
        // does not break the test.
        assertTrue(imported.getErrorStr().startsWith("管理员才可以设置管控策略"), imported.getErrorStr());
    }

    @Test
    void ruleOfAFrozenOrgIsReportedAndItsStrategyRolledBack() {
        // Freezes one org structure row and deletes the ORG03 and ORG02 rules, so the import has
        // to recreate both and the ORG03 one fails.
        DynamicObject structure = BusinessDataServiceHelper.loadSingle(1380000000000056003L, "bos_org_structure");
        structure.set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[]{structure});
        DeleteServiceHelper.delete("bd_bdctrlstrtgy", new QFilter("cu.number", "=", "ORG03").toArray());
        DeleteServiceHelper.delete("bd_bdctrlstrtgy", new QFilter("cu.number", "=", "ORG02").toArray());

        SdpOutputParams imported = PacketRun.importLast(30004L);

        assertFalse(imported.isSuccess());
        // One strategy succeeds and one fails, yet the overall result is a failure.
        assertEquals(1, imported.getParam().get("successCount"));
        assertEquals(1, imported.getParam().get("failedCount"));
        assertTrue(imported.getErrorStr().contains("同步基础资料“物料”出错，主数据控制视图“主数据控制视图”中不存在编码为“ORG03”的组织"),
                imported.getErrorStr());
        // Only the ORG02 rule came back; the material strategy's ORG03 rule stays absent because
        // that strategy was rolled back.
        assertEquals(List.of("demo_customer:ORG01:5", "demo_customer:ORG02:6"), rules());
    }
}
