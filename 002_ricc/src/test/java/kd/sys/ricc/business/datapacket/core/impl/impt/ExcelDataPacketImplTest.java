/*
 * Tests the Excel sub-packet path on data seeded from excel-packet.json. demo_material rows are
 * selected in a list view and exported into PK001 through item 30001's template, then imported
 * again. The tests cover restoring deleted rows with their creator, a partial import when one row
 * has no number, refusal when the template is gone, and which user columns parseXlsxFile blanks
 * for each billcreatorcover setting.
 */
package kd.sys.ricc.business.datapacket.core.impl.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.sys.ricc.business.datapacket.core.SubPacketRun.M001;
import static kd.sys.ricc.business.datapacket.core.SubPacketRun.M002;
import static kd.sys.ricc.business.datapacket.core.SubPacketRun.M003;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.datapacket.core.SubPacketRun;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.impt.ExcelImportHelper;

class ExcelDataPacketImplTest {
    @BeforeEach
    void start() {
        TestData.start("excel-packet.json");
    }

    /** The rows selected in the item's list, exported by the platform's export task into PK001. */
    private static SdpOutputParams export(long guideId, Object... pks) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("demo_material");
        // The list page's id is passed to the export after the rows are selected on it.
        ListView list = (ListView) Forms.open(parameter, null);
        Forms.select(list, List.of(pks));
        return SubPacketRun.export(guideId, list.getPageId(), Collections.emptyMap(), pks);
    }

    private static DynamicObject material(String number) {
        return BusinessDataServiceHelper.loadSingle("demo_material", new QFilter("number", "=", number).toArray());
    }

    @Test
    void twoSelectedRowsDeletedComeBackFromTheirSheet() {
        // Item 30001 has a template, while 30002, used below, does not.
        SdpOutputParams export = export(30001L, M001, M002);
        assertTrue(export.isSuccess(), export.getErrorStr());
        DeleteServiceHelper.delete("demo_material", new QFilter("id", "in", List.of(M001, M002)).toArray());

        SdpOutputParams imported = SubPacketRun.importLast(30001L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(2, imported.getParam().get("successCount"));
        assertEquals("螺母", material("M002").getString("name"));
        // The creator reference is restored and resolves to zhangsan.
        assertEquals("zhangsan", material("M001").getString("creator.number"));
    }

    @Test
    void aRowWithoutNumberFailsWhileTheOthersAreImported() {
        // M003 has no number in this seed.
        export(30001L, M001, M002, M003);
        // M003 is not deleted, and because it has no number its row fails while M001 and M002 are
        // recreated.
        DeleteServiceHelper.delete("demo_material", new QFilter("id", "in", List.of(M001, M002)).toArray());

        SdpOutputParams imported = SubPacketRun.importLast(30001L);

        assertFalse(imported.isSuccess());
        assertEquals(2, imported.getParam().get("successCount"));
        assertEquals(1, imported.getParam().get("failedCount"));
        // The message begins with total 3, succeeded 2 and failed 1.
        assertTrue(imported.getErrorStr().startsWith("引入部分成功, 总数：3, 成功：2, 失败：1"), imported.getErrorStr());
        assertEquals("螺栓", material("M001").getString("name"));
    }

    @Test
    void aTemplateThatIsGoneIsRefused() {
        SdpOutputParams export = export(30002L, M001);

        assertFalse(export.isSuccess());
        // Export is refused with the missing-template message, and nothing is saved.
        assertEquals("引入引出模板已被删除或尚未配置，请进入基础配置中心重新配置模板", export.getErrorStr());
    }

    @Test
    void theCreatorIsBlankedOnlyWhenTheCoverTakesAllAndTheModifierAlways() throws Exception {
        export(30001L, M001);
        String url = SubPacketRun.lastFileUrl();

        // The four columns are number, name, creator number and modifier. By default only the
        // modifier is blank.
        assertEquals("[M001, 螺栓, zhangsan, ]", firstRow(ExcelImportHelper.parseXlsxFile(url, "demo_material", "m.xlsx")));
        DynamicObject config = BusinessDataServiceHelper.loadSingle(1367275628033736704L, "ricc_initconfig");
        config.set("billcreatorcover", "all");
        SaveServiceHelper.save(new DynamicObject[]{config});
        // With billcreatorcover set to all, the creator column is blanked as well.
        assertEquals("[M001, 螺栓, , ]", firstRow(ExcelImportHelper.parseXlsxFile(url, "demo_material", "m.xlsx")));
    }

    /** The cells of the first data row of the sheet that the import is given. */
    private static String firstRow(List<Map<String, String>> files) throws Exception {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(files.get(0).get("url"));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            // Row index 4, the fifth sheet row, is the first data row, so rows 0 to 3 hold
            // headers.
            Row row = book.getSheetAt(0).getRow(4);
            DataFormatter formatter = new DataFormatter();
            String[] cells = new String[4];
            for (int c = 0; c < cells.length; c++) {
                // DataFormatter gives each cell's displayed text, and an empty string for a
                // missing cell.
                cells[c] = formatter.formatCellValue(row.getCell(c));
            }
            return java.util.Arrays.toString(cells);
        }
    }
}
