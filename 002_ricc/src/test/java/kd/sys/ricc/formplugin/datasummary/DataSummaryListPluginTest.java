/*
 * Tests the data summary list. A confirmed backupdate runs the schedule plan in the background and
 * updates both the counts and the update-time tips. A run started while the task key is held
 * leaves the key and the rows as they were, and the list's own update is refused. Hyperlinks and
 * showlog open the item's list and the plan's task log, and without a schedule plan neither
 * showlog nor the update can start. Setup opens the list fresh and drains messages, so each test
 * sees only its own.
 */
package kd.sys.ricc.formplugin.datasummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.Runner;
import host.Ui;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.datasummary.DataSummaryHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.exception.RiccBizException;

class DataSummaryListPluginTest {

    private ListView summary;

    @BeforeEach
    void start() {
        TestData.start("datasummary.json");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ricc_datasummary");
        summary = (ListView) Forms.open(parameter, null);
        // Clears the messages raised while the list opened.
        Ui.drain();
    }

    private static List<String> rows(ListView list) {
        // Each row is rendered as number=count, for example C_USER=2.
        return list.getRows().stream().map(row -> row.getString("number") + "=" + row.getInt("count")).toList();
    }

    @Test
    void backUpdateCountsEachEnabledItemThroughThePlanAndTheTipsShowTheNewTime() throws InterruptedException {
        String before = ((Label) summary.getControl("tips")).getText();
        // Before the run, the tips hold the fixture's last update time.
        assertTrue(before.startsWith("最后更新时间：2024-01-0"));

        Forms.operate(summary, "backupdate");
        Forms.answer(MessageBoxResult.Yes);
        Runner.waitForTasks();
        // The refresh makes the list read again the counts the background task wrote.
        Forms.operate(summary, "refresh");

        assertEquals(List.of("C_USER=2"), rows(summary));
        DynamicObject row = summary.getRows().get(0);
        assertEquals("基础资料", row.getString("datatype"));
        assertNotEquals(before, ((Label) summary.getControl("tips")).getText());
    }

    @Test
    void aRunStartedWhileAnotherHoldsTheGuardLeavesTheGuardAndTheRowsToThatRun() throws InterruptedException {
        // Putting the key first makes the guard look held by another run.
        TaskSerailHelper.putTaskKey("ricc_data_summary_task");

        DataSummaryHelper.executeSchedulePlan();
        Runner.waitForTasks();

        assertTrue(TaskSerailHelper.taskExist("ricc_data_summary_task"));
        Forms.refresh(summary);
        // The count stays at the fixture's 1, the key is still in place, and backupdate is refused
        // with an error while it exists.
        assertEquals(List.of("C_USER=1"), rows(summary));
        Forms.operate(summary, "backupdate");
        assertEquals(List.of("error: 后台配置数据统计更新任务正在执行，请点击查看日志查看具体执行情况。"), Ui.drain().subList(0, 1));
    }

    @Test
    void theCountLinkOpensTheItemsPageAndTheLogOpensThePlansTaskLog() {
        // After these three actions, three views are open: the summary, the bos_user list, and the
        // task log.
        Forms.hyperLinkClick(summary, "name", 70001L);
        Forms.hyperLinkClick(summary, "count", 70001L);
        Forms.operate(summary, "showlog");

        List<IFormView> open = Forms.opened();
        assertEquals(3, open.size());
        assertEquals("bos_user", ((ListShowParameter) open.get(1).getFormShowParameter()).getBillFormId());
        // The task log receives the plan's number as its custom param.
        assertEquals("1384000000000003001", open.get(2).getFormShowParameter().getCustomParams().get("number"));
        assertEquals("sch_tasklog_details", Forms.entityOf(open.get(2).getFormShowParameter()));

        // With every config item deleted, the count link finds no data and tips instead of opening
        // a page.
        DeleteServiceHelper.delete("ricc_configitems", null);
        Ui.drain();
        Forms.hyperLinkClick(summary, "count", 70001L);
        assertEquals(List.of("tip: 数据库中找不到勾选的数据，有可能已被别人删除，请刷新试试。"), Ui.drain());
    }

    @Test
    void withoutAPlanNeitherTheLogNorAnUpdateCanStart() {
        // With every schedule plan deleted, showlog throws at once. backupdate throws only at the
        // Yes answer, after the confirmation.
        DeleteServiceHelper.delete("sch_schedule", null);

        RiccBizException e = assertThrows(RiccBizException.class, () -> Forms.operate(summary, "showlog"));
        assertEquals("未找到配置数据统计的调度计划，请联系管理员检查调度计划。", e.getMessage());
        Forms.operate(summary, "backupdate");
        assertThrows(RiccBizException.class, () -> Forms.answer(MessageBoxResult.Yes));
    }
}
