/*
 * Checks roles under configuration item 30021 and operation rule assignments under 30022, seeded
 * from roles.json. The role tests restore edited and deleted roles with their permission rows,
 * refuse an export of the preset role alone, leave that preset out when all roles are exported,
 * and refuse a non-admin import. The other tests restore rule assignments for a non-admin user
 * granted the needed items, and report zero counts for a missing file.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.delete;
import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.export;
import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.importLast;
import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Seed;
import host.Users;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/** Roles and operation rule assignments exported as SQL (PermRoleImpl, PermOpRuleImpl). */
class PermRoleImplTest {
    /**
     * Expected perm_role rows as number and name, sorted by number, including the preset role.
     */
    private static final List<String> ROLES = List.of("FIN_CASHIER 出纳", "RICC_COMMON_ROLE_S 实施配置中心通用角色", "SAL_MANAGER 销售经理");
    /**
     * Expected perm_roleperm rows as id, role id and entity type; the row 59001 added after the
     * export is not among them.
     */
    private static final List<String> PERMS = List.of("51001 R002 cas_paybill", "51002 R002 cas_paybill", "51003 R003 sm_salorder");

    @BeforeEach
    void start() {
        PacketRun.start("roles.json");
    }

    @Test
    void selectedRolesComeBackWithTheirPermissions() {
        // Role ids are strings in this seed.
        SdpOutputParams out = export(30021L, "R002", "R003");
        assertTrue(out.isSuccess(), out.getErrorStr());
        // After the export, R002 is renamed, R003 and its permission 51003 are deleted, and
        // permission 59001, which the packet lacks, is added to R002.
        PacketRun.set("perm_role", "R002", "name", "出纳（改）");
        delete("perm_role", "R003");
        delete("perm_roleperm", 51003L);
        SaveServiceHelper.save(new DynamicObject[]{Seed.object("perm_roleperm",
                Map.of("id", 59001L, "role", "R002", "entitytype", "cas_recbill"))});

        SdpOutputParams imported = importLast(30021L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        // A single success is counted for the two exported roles.
        assertEquals(1, imported.getParam().get("successCount"));
        assertEquals(ROLES, rows("perm_role", "number,name"));
        // 51003 is back and 59001 is gone, so R002's permission rows match the packet exactly.
        assertEquals(PERMS, rows("perm_roleperm", "id,role.id,entitytype"));
    }

    @Test
    void opRulesComeBackForAUserGrantedTheItems() {
        assertTrue(export(30022L, "OR001", "OR002").isSuccess());
        PacketRun.set("perm_operationruleassign", "OR001", "name", "改过的名称");
        delete("perm_operationruleassign", "OR002");
        // User 20001 is granted two permission items on perm_operationruleassign before becoming
        // the current user.
        Users.grant(20001L, "perm_operationruleassign", "47150e89000000ac");
        Users.grant(20001L, "perm_operationruleassign", "47156aff000000ac");
        PacketRun.login(20001L);

        SdpOutputParams imported = importLast(30022L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(List.of("paybill_pay 付款单付款规则", "salorder_audit 销售订单审核规则"), rows("perm_operationruleassign", "number,name"));
    }

    @Test
    void presetRoleAloneIsRefused() {
        // A selected row with id R001 that carries the preset's number.
        ListSelectedRow preset = new ListSelectedRow("R001");
        preset.setNumber("RICC_COMMON_ROLE_S");
        SdpOutputParams out = export(30021L, preset);

        assertFalse(out.isSuccess());
        assertEquals("实施配置中心预置的通用角色无需进行传输，请重新选择数据。", out.getErrorStr());
    }

    @Test
    void exportOfAllRolesLeavesThePresetOut() {
        // With no rows selected, the export takes every role except the preset, as the checks
        // below show.
        assertTrue(export(30021L).isSuccess());
        // The preset and R002 are renamed; the import restores R002 but leaves the preset's new
        // name.
        PacketRun.set("perm_role", "R001", "name", "目标中心的通用角色");
        PacketRun.set("perm_role", "R002", "name", "出纳（改）");

        assertTrue(importLast(30021L).isSuccess());
        assertEquals(List.of("FIN_CASHIER 出纳", "RICC_COMMON_ROLE_S 目标中心的通用角色", "SAL_MANAGER 销售经理"),
                rows("perm_role", "number,name"));
    }

    @Test
    void nonAdminIsRefusedOnImport() {
        export(30021L, "R002");
        PacketRun.set("perm_role", "R002", "name", "出纳（改）");
        PacketRun.login(20001L);

        SdpOutputParams imported = importLast(30021L);

        assertFalse(imported.isSuccess());
        assertEquals("管理员才可以设置通用角色，请添加权限后再试", imported.getErrorStr());
        // R002 keeps its edit, so the refused import wrote nothing.
        assertEquals("出纳（改）", BusinessDataServiceHelper.loadSingle("R002", "perm_role").getString("name"));
    }

    @Test
    void missingFileFailsWithItsCounts() {
        // Imports a URL with no file behind it, passing no file name and no custom parameters.
        Map<String, Object> param = new HashMap<>();
        param.put("guideInfo", BusinessDataServiceHelper.loadSingle(30021L, "ricc_configitems"));
        param.put("fileUrl", "/test/none.zip");
        SdpOutputParams imported = SubDataPacketDispatch.importPacket("1", param);

        assertFalse(imported.isSuccess());
        // The message starts with the total-files prefix and a count of 0; the rest of the message
        // is not checked.
        assertTrue(imported.getErrorStr().startsWith("全部导入不成功的文件，总文件数；0"), imported.getErrorStr());
        // failedCount is 0 even though the import failed.
        assertEquals(0, imported.getParam().get("failedCount"));
    }
}
