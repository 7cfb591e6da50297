/*
 * Checks bill types and their per-type parameters under configuration item 30003, seeded from
 * bill-type.json. The round-trip test stores parameters for two types and exports them. It then
 * changes one parameter and deletes the other type, so the import must restore the values, the
 * deleted type and its form. The second test exports a bill type of another form and expects the
 * export itself to fail without producing a sub-packet.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class BillTypeImplTest {
    private static final long BT01 = 1380000000000070001L;
    private static final long BT02 = 1380000000000070002L;

    @BeforeEach
    void start() {
        PacketRun.start("bill-type.json");
    }

    /**
     * Writes a bill type's parameter as JSON typed demo_salorder_btpara; the remark is spliced in
     * unescaped, so it must not contain a double quote.
     */
    private static void saveParameter(long billTypeId, boolean autoaudit, String remark) {
        ParameterWriter.saveBillTypeParameter("demo_salorder", billTypeId,
                "{\"_Type_\":\"demo_salorder_btpara\",\"autoaudit\":" + autoaudit + ",\"remark\":\"" + remark + "\"}");
    }

    /**
     * Reads a parameter back through the system parameter service; this is the reading side of
     * saveParameter.
     */
    private static DynamicObject parameter(long billTypeId) {
        return (DynamicObject) SystemParamServiceHelper.getBillTypeParameter("demo_salorder", "demo_salorder_btpara", billTypeId);
    }

    @Test
    void billTypesComeBackWithTheirFormAndParameters() {
        saveParameter(BT01, true, "标准");
        saveParameter(BT02, false, "寄售");
        SdpOutputParams export = PacketRun.export(30003L, BT01, BT02);
        assertTrue(export.isSuccess(), export.getErrorStr());
        // After the export, BT01 is changed and BT02 deleted, so the import has both an update and
        // a recreation to do.
        saveParameter(BT01, false, "改过");
        DeleteServiceHelper.delete("bos_billtype", new QFilter("id", "=", BT02).toArray());

        SdpOutputParams imported = PacketRun.importLast(30003L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(2, imported.getParam().get("successCount"));
        // The recreated bill type points at its form again.
        assertEquals("demo_salorder", BusinessDataServiceHelper.loadSingle(BT02, "bos_billtype").getString("billformid.number"));
        assertTrue(parameter(BT01).getBoolean("autoaudit"));
        assertEquals("标准", parameter(BT01).getString("remark"));
        assertEquals("寄售", parameter(BT02).getString("remark"));
    }

    @Test
    void billTypeOfAFormThatIsNoBillIsRefused() {
        // Only this bill type is selected; the expected message shows the export failing while
        // reading its parameter, naming the form, id and number.
        SdpOutputParams export = PacketRun.export(30003L, 1380000000000070003L);

        assertFalse(export.isSuccess());
        assertTrue(export.getErrorStr().contains("获取单据类型参数失败,表单标识：demo_salreport，单据类型id：1380000000000070003，单据类型编码：BT03"),
                export.getErrorStr());
        // A failed export carries no sub-packet, so PacketRun.export saved nothing into PK001.
        assertNull(export.getParam().get("subDataPacket"));
    }
}
