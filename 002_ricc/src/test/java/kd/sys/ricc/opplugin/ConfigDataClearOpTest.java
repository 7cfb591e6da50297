/*
 * Tests the cleardata operation run from the ricc_initconfig settings page. For an admin it
 * deletes the center's own settings, accounts, packets and scheme entries, and leaves other
 * records in place. A user who is no admin is refused with nothing deleted. A failure part way
 * through rolls every step back and reports the plugin's message. Each test opens the settings
 * record, runs the operation and then lists the primary keys left in each entity.
 */
package kd.sys.ricc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Definitions;
import host.Forms;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.TestData;

class ConfigDataClearOpTest {

    @BeforeEach
    void start() {
        // Every test starts from the cleardata.json data set.
        TestData.start("cleardata.json");
    }

    private static OperationResult clearFromTheSettingsPage() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ricc_initconfig");
        parameter.setPkId(1367275628033736704L);
        // Returns the operation's result, so the tests can check success and the message without a
        // page.
        return Forms.operate(Forms.open(parameter, null), "cleardata");
    }

    private static List<Object> ids(String entity) {
        // Null filter and -1 return every primary key of the entity.
        return QueryServiceHelper.queryPrimaryKeys(entity, null, null, -1);
    }

    @Test
    void anAdminClearsTheCenterButKeepsWhatIsNotItsOwn() {
        assertTrue(clearFromTheSettingsPage().isSuccess());

        // The center's settings, destination accounts and packets are all gone.
        assertEquals(List.of(), ids("ricc_initconfig"));
        assertEquals(List.of(), ids("ricc_destaccount"));
        assertEquals(List.of(), ids("ricc_datapacket"));
        // The item keeps its record but loses all of its scheme entries.
        assertTrue(BusinessDataServiceHelper.loadSingle(45001L, "ricc_basedata_item").getDynamicObjectCollection("ricc_schemeentry").isEmpty());
        // Only scheme 47001, along with the role records that aren't the center's own, is kept.
        assertEquals(List.of(47001L), ids("ricc_packscheme"));
        assertEquals(List.of(48002L), ids("perm_userbizrole"));
        assertEquals(List.of(1500000000000000001L), ids("perm_bizrole"));
        assertEquals(List.of("R_OWN"), ids("perm_role"));
        // The third-party app is kept but disabled.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(49001L, "openapi_3rdapps").getString("enable"));
    }

    @Test
    void aUserWhoIsNoAdminIsRefusedAndNothingIsDeleted() {
        // Switches the current user to 10002, who is no admin.
        RequestContext.get().setCurrUserId(10002L);

        OperationResult result = clearFromTheSettingsPage();

        assertFalse(result.isSuccess());
        assertEquals("当前用户不是管理员，不能使用管理员功能。", result.getMessage());
        assertEquals(List.of(40001L), ids("ricc_datapacket"));
        // The refusal comes before any delete, so the packet and both roles stay.
        assertEquals(2, ids("perm_role").size());
    }

    @Test
    void aFailureOnTheWayRollsAllOfItBackWithThePluginsMessage() {
        JSONObject app = Definitions.definition("openapi_3rdapps");
        // Copies the definition by serialising it, so changing the copy leaves the registered
        // original as it was.
        JSONObject broken = JSON.parseObject(app.toJSONString());
        // Gives the disable operation of openapi_3rdapps a plugin, which makes the clear fail part
        // way through.
        broken.getJSONObject("operations").getJSONObject("disable").put("plugins", List.of("kd.bos.openapi.plugin.AppDisableOp"));
        Definitions.register("openapi_3rdapps", broken);
        OperationResult result;
        try {
            result = clearFromTheSettingsPage();
        } finally {
            // Registers the original definition again even if the operation throws, so later tests
            // see it unchanged.
            Definitions.register("openapi_3rdapps", app);
        }

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("数据清理出现异常，请联系系统管理员进行处理："));
        // Everything deleted before the failure is restored: settings, packet, scheme entries,
        // roles and the enabled app.
        assertEquals(List.of(1367275628033736704L), ids("ricc_initconfig"));
        assertEquals(List.of(40001L), ids("ricc_datapacket"));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(45001L, "ricc_basedata_item").getDynamicObjectCollection("ricc_schemeentry").size());
        assertEquals(2, ids("perm_userbizrole").size());
        assertEquals("1", BusinessDataServiceHelper.loadSingle(49001L, "openapi_3rdapps").getString("enable"));
    }
}
