package kd.sys.ricc.formplugin.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Forms;
import host.Ui;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.sys.ricc.formplugin.PageRun;

class SysParamTransferFormPluginTest {
    private FormView page;

    @BeforeEach
    void open() {
        page = PageRun.open("sysparam-page.json", "ricc_sysparamtransfer");
    }

    /** The field selector of the parameter on the row, opened from its fieldsname button. */
    private FormView selector(int row) {
        Forms.selectEntryRows(page, "entryentity", new int[]{row});
        Forms.click(page, "fieldsname");
        List<IFormView> opened = Forms.opened();
        Ui.drain();
        return (FormView) opened.get(opened.size() - 1);
    }

    @Test
    void chosenFieldsOfAParameterGoIntoThePacket() {
        FormView selector = selector(2);
        TreeView tree = selector.getControl("treeviewap");
        tree.fireNodeCheck("autoaudit");
        tree.fireNodeCheck("remark");
        Forms.click(selector, "btnok");
        assertEquals("autoaudit,remark", page.getModel().getValue("fields", 2));

        assertTrue(PageRun.addToPacket(page).contains("success: 添加到传输包成功"));

        DynamicObject subPacket = PageRun.lastSubPacket();
        assertEquals(Map.of("PARAM_SAL", Map.of("appid", "APP_SAL", "org", "", "fields", "autoaudit,remark", "paramobj", "demo_sal_param")),
                JSON.parseObject(subPacket.getString("custparam_tag")));
        String data = JSON.parseArray(PageRun.fileOf(subPacket)).getJSONObject(0).getString("data");
        assertEquals(Map.of("_Type_", "demo_sal_param", "autoaudit", true, "remark", "华东"), JSON.parseObject(data));
    }

    @Test
    void clearingTheFieldNamesClearsTheChosenFields() {
        FormView selector = selector(2);
        ((TreeView) selector.getControl("treeviewap")).fireNodeCheck("autoaudit");
        Forms.click(selector, "btnok");

        page.getModel().setValue("fieldsname", null, 2);

        assertEquals("", page.getModel().getValue("fields", 2));
    }

    @Test
    void publicParametersAreListedEachWithItsOrgLocked() {
        List<Object> ids = page.getModel().getEntryEntity("entryentity").stream().map(row -> row.get("id")).collect(Collectors.toList());

        assertEquals(List.of("PARAM_PUB", "PARAM_PUBMAIL", "PARAM_SAL"), ids);
        assertFalse(page.isEnabled("org", 0));
        assertFalse(page.isEnabled("org", 1));
        assertTrue(page.isEnabled("org", 2));
    }

    @Test
    void selectorWithNothingCheckedAsksForAParameter() {
        FormView selector = selector(2);

        Forms.click(selector, "btnok");

        assertEquals(List.of("error: 请至少选择一个参数"), Ui.drain());
        assertNull(selector.getReturnData());
    }
}
