/*
 * Round-trips code rules and their condition rows through configuration item 30041, seeded from
 * coderule.json, using PacketRun's static helpers. Tests check that deleted rules and condition
 * rows come back, that maximum-serial rows reflect an import, and that a user without rights is
 * refused with the serial rows left unchanged.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.delete;
import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.export;
import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.importLast;
import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/** Code rules with their condition rows as sub-entities (CodeRuleImpl). */
class CodeRuleImplTest {
    /**
     * Rule ids are held as strings; PacketRun.export wraps each one in a ListSelectedRow.
     */
    private static final String CR_SAL = "1380000000000095001";
    private static final String CR_RET = "1380000000000095002";

    @BeforeEach
    void start() {
        PacketRun.start("coderule.json");
    }

    @Test
    void rulesComeBackWithTheirConditions() {
        assertTrue(export(30041L, CR_SAL, CR_RET).isSuccess());
        // Renames one rule, then deletes the other rule plus one condition value row and one
        // condition property row, all of which the import must restore.
        PacketRun.set("bos_coderule", CR_SAL, "name", "改过的名称");
        delete("bos_coderule", CR_RET);
        delete("bos_crappcondprovalue", 1380000000000094002L);
        delete("bos_coderuleappcondpro", 1380000000000093001L);

        SdpOutputParams imported = importLast(30041L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        // Rows are sorted by number and show the original names and their condition rows.
        assertEquals(List.of("CR_RET 退货订单编码 单据类型 退货销售", "CR_SAL 标准销售订单编码 单据类型 标准销售"),
                rows("bos_coderule", "number,name,conditionentry.property.name,conditionentry.propertyvalue.name"));
    }

    @Test
    void serialStepFollowsTheImportedRule() {
        // Only CR_SAL is exported here.
        export(30041L, CR_SAL);

        assertTrue(importLast(30041L).isSuccess());

        // Serial rows are sorted by coderuleid: after the import CR_SAL's row shows step 2 and
        // CR_RET's row step 1.
        assertEquals(List.of("1380000000000095001 SO- 2", "1380000000000095002 RT- 1"),
                rows("bos_coderule_maxserial", "coderuleid,sortitemvalue,step"));
    }

    @Test
    void userWithoutPermissionIsRefused() {
        export(30041L, CR_SAL);
        // Later calls run as user 20001.
        PacketRun.login(20001L);

        SdpOutputParams imported = importLast(30041L);

        assertFalse(imported.isSuccess());
        assertEquals("没有编码规则的新增,修改权限，请添加权限后再试", imported.getErrorStr());
        // CR_SAL's serial row still shows step 1, so the refused import left it unchanged.
        assertEquals(List.of("1380000000000095001 1"), rows("bos_coderule_maxserial", "coderuleid,step").subList(0, 1));
    }
}
