/*
 * Exercises three configuration items seeded from json-kinds.json: 30031 for business roles, 30032
 * for event subscriptions and 30033 for message templates. Each is exported into PK001 and
 * imported back through PacketRun. The role tests cover restoring edits and deletions, refusing an
 * export of only the preset roles, leaving presets out when every role is exported, and refusing a
 * non-admin import. The subscription and template tests read the distributed caches that the
 * import fills: event numbers per group key, and templates per scene, including a scene that a
 * later import drops.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.delete;
import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.export;
import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.importLast;
import static kd.sys.ricc.business.datapacket.core.impl.plugin.PacketRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/** Business roles, event subscriptions and message templates as JSON sub-packets, with the caches they fill. */
class JsonKindsTest {
    /**
     * Ids of the two preset business roles; the export refuses them when they are all that is
     * selected.
     */
    private static final long PRESET_ADMIN = 1407809474541912064L;
    private static final long PRESET_USER = 1407814994422136832L;
    private static final long FIN_BIZ = 1380000000000090001L;
    private static final long SAL_BIZ = 1380000000000090002L;
    private static final long SALAUDIT_TPL = 1380000000000092001L;

    @BeforeEach
    void start() {
        PacketRun.start("json-kinds.json");
    }

    /**
     * The named region of the common distributed cache.
     */
    private static DistributeSessionlessCache cache(String region) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region, null);
    }

    /**
     * The cached template for one scene of the notice and email pair on entity sm_salorder, or
     * null when nothing is cached for that scene.
     */
    private static Object templateCache(String scene) {
        return cache("msgtemplate").get(MsgServiceCacheHelper.getTemplateCacheKey("notice", "email", scene, "sm_salorder"));
    }

    @Test
    void bizRolesComeBackChangedOrDeleted() {
        assertTrue(export(30031L, FIN_BIZ, SAL_BIZ).isSuccess());
        // FIN_BIZ is renamed and SAL_BIZ deleted after the export.
        PacketRun.set("perm_bizrole", FIN_BIZ, "name", "改过的名称");
        delete("perm_bizrole", SAL_BIZ);

        SdpOutputParams imported = importLast(30031L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        // Sorted by number, the preset roles remain and both exported roles have their names back.
        assertEquals(List.of("FIN_BIZ 财务业务角色", "RICC_BIZ_ADMIN 实施配置中心管理员", "RICC_BIZ_USER 实施配置中心用户", "SAL_BIZ 销售业务角色"),
                rows("perm_bizrole", "number,name"));
    }

    @Test
    void presetBizRolesAloneAreRefused() {
        // Only the presets are selected, so the export fails with the preset message.
        SdpOutputParams out = export(30031L, PRESET_ADMIN, PRESET_USER);

        assertFalse(out.isSuccess());
        assertEquals("实施配置中心预置的业务角色无需进行传输，请重新选择数据。", out.getErrorStr());
    }

    @Test
    void exportOfAllBizRolesLeavesThePresetsOut() {
        // With no rows selected, the export covers the roles on its own terms; the checks below
        // show that the presets are left out.
        assertTrue(export(30031L).isSuccess());
        // The preset is renamed after the export; if the presets were in the packet, the import
        // would undo this.
        PacketRun.set("perm_bizrole", PRESET_ADMIN, "name", "目标中心的管理员");

        SdpOutputParams imported = importLast(30031L);

        // Two rows are imported, and the renamed preset keeps its new name.
        assertEquals(2, imported.getParam().get("successCount"));
        assertEquals("目标中心的管理员", BusinessDataServiceHelper.loadSingle(PRESET_ADMIN, "perm_bizrole").getString("name"));
    }

    @Test
    void nonAdminIsRefusedOnBizRoleImport() {
        export(30031L, FIN_BIZ);
        PacketRun.set("perm_bizrole", FIN_BIZ, "name", "改过的名称");
        // The import runs as user 20001.
        PacketRun.login(20001L);

        SdpOutputParams imported = importLast(30031L);

        assertFalse(imported.isSuccess());
        assertEquals("管理员才可以设置业务角色，请添加权限后再试", imported.getErrorStr());
        // The edit survives, so the refused import wrote nothing.
        assertEquals("改过的名称", BusinessDataServiceHelper.loadSingle(FIN_BIZ, "perm_bizrole").getString("name"));
    }

    @Test
    void importedSubscriptionsAreCachedByGroup() {
        export(30032L, 1380000000000091001L, 1380000000000091002L);
        // One subscription is deleted so the import has to recreate it.
        delete("evt_subscription", 1380000000000091002L);

        assertTrue(importLast(30032L).isSuccess());

        assertEquals(List.of("sub_paid paysuccess", "sub_salaudit sm.salorder.audit"), rows("evt_subscription", "number,eventnumber"));
        // Cache keys are the account id followed by .evt.cacheEvent. and a group name.
        String key = RequestContext.get().getAccountId() + ".evt.cacheEvent.";
        // sm.salorder.audit is cached under group sm, and paysuccess under defaultGroup.
        assertEquals(Set.of("sm.salorder.audit"), cache("workflow").get(key + "sm"));
        assertEquals(Set.of("paysuccess"), cache("workflow").get(key + "defaultGroup"));
    }

    @Test
    void recreatedTemplateKeepsItsEntityAndIsCachedPerScene() {
        export(30033L, SALAUDIT_TPL);
        // The template is deleted so the import must recreate it.
        delete("msg_template", SALAUDIT_TPL);

        assertTrue(importLast(30033L).isSuccess());

        // The recreated row still references entity sm_salorder.
        assertEquals("sm_salorder", BusinessDataServiceHelper.loadSingle(SALAUDIT_TPL, "msg_template").getString("msgentity.number"));
        // The audit scene entry carries the template number; on failure the message prints the
        // cached value.
        assertTrue(templateCache("audit").toString().contains("\"tplNumber\":\"tpl_salaudit\""), templateCache("audit").toString());
        assertTrue(templateCache("unaudit").toString().contains("销售订单已审核"));
    }

    @Test
    void sceneDroppedByTheImportLeavesTheCache() {
        // The first import caches both scenes. The second export is made while msgscene is audit
        // only, and then the row is set back to both scenes, so only the packet lacks unaudit.
        export(30033L, SALAUDIT_TPL);
        importLast(30033L);
        PacketRun.set("msg_template", SALAUDIT_TPL, "msgscene", "audit");
        export(30033L, SALAUDIT_TPL);
        PacketRun.set("msg_template", SALAUDIT_TPL, "msgscene", "audit,unaudit");

        assertTrue(importLast(30033L).isSuccess());

        // Importing the audit-only packet removes the unaudit entry from the cache, while audit
        // stays cached.
        assertNull(templateCache("unaudit"));
        assertTrue(templateCache("audit").toString().contains("销售订单已审核"));
    }
}
