/*
 * Tests the data-compare plan list: a user the list refuses gets no view and a not-opened message,
 * and the comparereport operation opens the report list limited to the selected plan. Both tests
 * load datacompare.json first.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.Ui;
import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.sys.ricc.TestData;

class DataComparePlanListPluginTest {

    @BeforeEach
    void start() {
        TestData.start("datacompare.json");
    }

    private static ListView openPlans() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ricc_datacompare_plan");
        return (ListView) Forms.open(parameter, null);
    }

    @Test
    void onlyAnAdminOpensThePlans() {
        // Switches the current user to 10002, whom the test expects the plan list to refuse.
        RequestContext.get().setCurrUserId(10002L);
        assertNull(openPlans());
        assertTrue(Ui.drain().get(0).startsWith("not opened: ricc_datacompare_plan"));
    }

    @Test
    void compareReportOpensTheReportsOfTheSelectedPlan() {
        ListView plans = openPlans();
        Forms.select(plans, List.of(50002L));

        Forms.operate(plans, "comparereport");

        List<kd.bos.form.IFormView> open = Forms.opened();
        // The report list is the most recently opened view; of the fixture's reports, only 51003
        // is expected for plan 50002.
        ListView reports = (ListView) open.get(open.size() - 1);
        assertEquals("ricc_datacompare_rpt", ((ListShowParameter) reports.getFormShowParameter()).getBillFormId());
        assertEquals(1, reports.getRows().size());
        assertEquals(51003L, reports.getRows().get(0).getPkValue());
    }
}
