package kd.sys.ricc.formplugin.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.Ui;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.sys.ricc.formplugin.PageRun;

class BillParameterTransferFormPluginTest {
    private FormView page;

    @BeforeEach
    void open() {
        page = PageRun.open("bill-param-page.json", "ricc_billparamtransfer");
    }

    private List<Object> listed() {
        return page.getModel().getEntryEntity("entryentity").stream().map(row -> row.get("form_id")).collect(Collectors.toList());
    }

    @Test
    void selectedBillsGoIntoOneSubPacketOfThePresetItem() {
        Forms.selectEntryRows(page, "entryentity", new int[]{0, 1});

        assertTrue(PageRun.addToPacket(page).contains("success: 添加到传输包成功"));

        DynamicObject subPacket = PageRun.lastSubPacket();
        assertEquals("bos_billparamset", subPacket.getDynamicObject("bizobject").getString("number"));
        String file = PageRun.fileOf(subPacket);
        assertTrue(file.contains("\"formId\":\"demo_purorder\"") && file.contains("\"formId\":\"demo_salorder\""), file);
    }

    @Test
    void nothingSelectedIsRefused() {
        Forms.itemClick(page, "toolbarap", "addpacket", null);

        assertEquals(List.of("tip: 请先选择需要传输的数据"), Ui.drain());
    }

    @Test
    void appNodeAndSearchNarrowTheBills() {
        // A form without a bill parameter (demo_delivery) is not listed.
        assertEquals(List.of("demo_purorder", "demo_salorder"), listed());

        ((TreeView) page.getControl("paratree")).fireNodeClick("APP_SAL");
        assertEquals(List.of("demo_salorder"), listed());

        Search search = page.getControl("searchap");
        search.fireSearch("采购");
        assertEquals(List.of("demo_purorder"), listed());
        search.fireSearch("交货");
        assertEquals(List.of("tip: 未搜索到相关表单"), Ui.drain());
    }
}
