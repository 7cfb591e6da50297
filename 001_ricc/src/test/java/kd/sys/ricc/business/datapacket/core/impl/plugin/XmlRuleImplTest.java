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

/** Rules exported as XML rule files (BOTPImpl, WritebackruleImpl, BalanceUpdateRuleImpl). */
class XmlRuleImplTest {
    @BeforeEach
    void start() {
        PacketRun.start("xml-rules.json");
    }

    @Test
    void selectedRulesComeBackChangedOrDeleted() {
        assertTrue(export(30011L, "CR001", "CR002").isSuccess());
        PacketRun.set("botp_convertrule", "CR001", "name", "改过的名称");
        delete("botp_convertrule", "CR002");

        SdpOutputParams imported = importLast(30011L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(List.of("del_to_inv 发货单生成发票", "sal_to_del 销售订单生成发货单"), rows("botp_convertrule", "number,name"));
    }

    @Test
    void noSelectionExportsEveryRule() {
        assertTrue(export(30012L).isSuccess());
        delete("botp_writebackrule", "WB001", "WB002");

        assertTrue(importLast(30012L).isSuccess());
        assertEquals(List.of("del_wb_sal", "inv_wb_del"), rows("botp_writebackrule", "number"));
    }

    @Test
    void unknownRuleIsRefused() {
        SdpOutputParams out = export(30011L, "CR001", "CR404");

        assertFalse(out.isSuccess());
        assertTrue(out.getErrorStr().contains("规则 CR404 不存在"), out.getErrorStr());
    }

    @Test
    void userWithoutPermissionIsRefused() {
        export(30011L, "CR001");
        PacketRun.set("botp_convertrule", "CR001", "name", "改过的名称");
        PacketRun.login(20001L);

        SdpOutputParams imported = importLast(30011L);

        assertFalse(imported.isSuccess());
        assertEquals("没有单据转换规则的查看,新增,修改权限，请添加权限后再试", imported.getErrorStr().trim());
        assertEquals(List.of("del_to_inv 发货单生成发票", "sal_to_del 改过的名称"), rows("botp_convertrule", "number,name"));
    }
}
