/*
 * Tests that deleting several comparison reports from the list keeps only the one whose comparison
 * is still in progress. Data is seeded from datacompare.json before each test. The list view
 * selects three ids and runs delete. The test then checks the UI error message, the rows left in
 * the list and the stored row.
 */
package kd.sys.ricc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.Ui;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.TestData;

class DataCompareRptDelOpTest {

    @BeforeEach
    void start() {
        TestData.start("datacompare.json");
    }

    @Test
    void reportInComparisonIsKeptTheOthersAreDeleted() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ricc_datacompare_rpt");
        ListView list = (ListView) Forms.open(parameter, null);
        // Of the three seeded reports, only 51002 is expected to be in comparison, so it alone
        // survives the delete.
        Forms.select(list, List.of(51001L, 51002L, 51003L));

        Forms.operate(list, "delete");

        assertTrue(Ui.drain().contains("error: 删除失败，对比状态为进行中的对比报告不允许删除"));
        assertEquals(1, list.getRows().size());
        assertEquals(51002L, list.getRows().get(0).getPkValue());
        assertTrue(QueryServiceHelper.exists("ricc_datacompare_rpt", 51002L));
    }
}
