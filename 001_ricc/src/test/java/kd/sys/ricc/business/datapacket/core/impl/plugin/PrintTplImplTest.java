package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class PrintTplImplTest {
    private static final long T01 = 1380000000000074001L;
    private static final long T02 = 1380000000000074002L;

    @BeforeEach
    void start() {
        PacketRun.start("print-template.json");
    }

    @Test
    void templatesComeBackWithTheirManagement() {
        SdpOutputParams export = PacketRun.export(30006L, T01, T02);
        assertTrue(export.isSuccess(), export.getErrorStr());
        DynamicObject template = BusinessDataServiceHelper.loadSingle("TPL01", "bos_printmeta");
        template.set("name", "改过");
        SaveServiceHelper.save(new DynamicObject[]{template});
        DeleteServiceHelper.delete("bos_manageprinttpl", new QFilter("id", "=", T02).toArray());
        DeleteServiceHelper.delete("bos_printmeta", new QFilter("id", "=", "TPL02").toArray());

        SdpOutputParams imported = PacketRun.importLast(30006L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(2, imported.getParam().get("successCount"));
        assertEquals("销售订单套打", BusinessDataServiceHelper.loadSingle("TPL01", "bos_printmeta").getString("name"));
        DynamicObject manage = QueryServiceHelper.queryOne("bos_manageprinttpl", "type", new QFilter("printtplid.number", "=", "T02").toArray());
        assertEquals("B", manage.getString("type"));
    }

    @Test
    void oldTemplateInTheSelectionIsRefused() {
        SdpOutputParams export = PacketRun.export(30006L, T01, 1380000000000074003L);

        assertFalse(export.isSuccess());
        assertEquals("勾选数据存在旧模板，旧模板不支持导出。", export.getErrorStr());
    }

    @Test
    void userWithoutTheExportPermissionIsRefused() {
        RequestContext.get().setCurrUserId(10002L);

        SdpOutputParams export = PacketRun.export(30006L, T01);

        assertFalse(export.isSuccess());
        assertEquals("没有打印模板的导出模板权限，请添加权限后再试", export.getErrorStr());
    }
}
