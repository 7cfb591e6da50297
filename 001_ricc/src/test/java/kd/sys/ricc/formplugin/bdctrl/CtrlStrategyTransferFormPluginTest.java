package kd.sys.ricc.formplugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Forms;
import host.Ui;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.sys.ricc.formplugin.PageRun;

class CtrlStrategyTransferFormPluginTest {
    private FormView page;

    @BeforeEach
    void open() {
        page = PageRun.open("bd-ctrl-page.json", "ricc_bdctrlstrategytransfer");
    }

    private List<String> listed() {
        return Forms.billListRows(page, "billlistap").stream().map(row -> row.getString("basedataid_id") + " " + row.getString("defaultctrlstrategy"))
                .collect(Collectors.toList());
    }

    @Test
    void twoSelectedStrategiesGoIntoOneSubPacket() {
        Forms.selectBillList(page, "billlistap", List.of(1380000000000050001L, 1380000000000050003L));

        assertTrue(PageRun.addToPacket(page).contains("success: 添加到传输包成功"));

        DynamicObject subPacket = PageRun.lastSubPacket();
        assertEquals("bd_bdctrstratege_formcard", subPacket.getDynamicObject("bizobject").getString("number"));
        assertTrue(JSON.parseObject(PageRun.fileOf(subPacket)).keySet().containsAll(List.of("1380000000000050001", "1380000000000050003")));
    }

    @Test
    void nothingSelectedIsRefused() {
        Forms.itemClick(page, "toolbarap", "addpacket", null);

        assertEquals(List.of("tip: 请先选择需要传输的数据"), Ui.drain());
    }

    @Test
    void cloudNodeAndSearchFilterTheList() {
        assertEquals(List.of("bd_material 逐级分配", "bd_accountview 私有"), listed());

        ((TreeView) page.getControl("treeview")).fireNodeClick("CLOUD_SCM");
        assertEquals(List.of("bd_material 逐级分配"), listed());
        ((TreeView) page.getControl("treeview")).fireNodeClick("CLOUD_FI");
        assertEquals(List.of("bd_accountview 私有"), listed());

        ((TreeView) page.getControl("treeview")).fireNodeClick("-1");
        ((Search) page.getControl("searchap")).fireSearch("科目");
        assertEquals(List.of("bd_accountview 私有"), listed());
    }
}
