/*
 * Runs each upgrade service's afterExecuteSqlWithResult directly with version 1.5.0 and route
 * "sys", after TestData.start loads the upgrade.json data before every test. The results are read
 * back from the database through column, and from ExtJarApi for jars. Within a test the call order
 * matters: the added-entry upgrade only acts on entries that the scheme config upgrade has
 * created.
 */
package kd.sys.ricc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.upgrade.ExtJarApi;
import kd.sys.ricc.TestData;
import kd.sys.ricc.common.util.SysParaUtil;

class UpgradeServicesTest {

    @BeforeEach
    void start() {
        TestData.start("upgrade.json");
    }

    /**
     * Collects the first column of every returned row, in result order, so it can be compared with
     * List.of; a query with no rows gives an empty list.
     */
    private static List<String> column(String sql) {
        return DB.query(DBRoute.of("sys"), sql, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    @Test
    void theSchemeConfigUpgradeSetsTheStatusThatTheSettingsRead() {
        // Only after this do the fixture's schemes count as imported; the next two inserts add a
        // second scheme with one entry of its own.
        DB.execute(DBRoute.of("sys"), "UPDATE T_RICC_SCHEMECONFIG SET FISIMPORTED = '1'", null);
        DB.execute(DBRoute.of("sys"), "INSERT INTO T_RICC_SCHEMECONFIG VALUES (2, '1', '0', '2')", null);
        DB.execute(DBRoute.of("sys"), "INSERT INTO T_RICC_SCHEMECONENTRY VALUES (21, 2, 9, '2')", null);

        UpgradeResult result = new UpgradeSchemeConfigServiceImpl().afterExecuteSqlWithResult("1.5.0", null, "sys", null);

        assertTrue(result.isSuccess());
        assertTrue(SysParaUtil.isIscConfigOk());
        assertEquals(List.of("3", "3", "2"), column("SELECT FTASKSTATUS FROM T_RICC_SCHEMECONENTRY ORDER BY FSEQ"));
        // FID DESC puts the higher id first, so the inserted scheme 2's status comes before the
        // fixture scheme's.
        assertEquals(List.of("3", "2"), column("SELECT FINITSTATUS FROM T_RICC_SCHEMECONFIG ORDER BY FID DESC"));
    }

    @Test
    void aSchemeNotYetImportedStartsOverAndItsEntriesStayNew() {
        // Without marking the scheme imported, the upgrade leaves the check flag off, and the two
        // entries it creates keep status 1.
        new UpgradeSchemeConfigServiceImpl().afterExecuteSqlWithResult("1.5.0", null, "sys", null);

        assertFalse(SysParaUtil.isIscConfigOk());
        assertEquals(List.of("1", "1"), column("SELECT FTASKSTATUS FROM T_RICC_SCHEMECONENTRY ORDER BY FSEQ"));
    }

    @Test
    void theAddedEntryComesOnlyAfterTheSchemesEntriesAndOnlyOnce() {
        // Run before any scheme entries exist, this upgrade succeeds, logs that no upgrade is
        // needed and inserts nothing.
        UpgradeResult none = new UpgradeScAddItemEntryServiceImpl().afterExecuteSqlWithResult("1.5.0", null, "sys", null);
        assertTrue(none.isSuccess());
        assertTrue(none.getLog().contains("不需要升级处理"));
        assertEquals(List.of(), column("SELECT FSEQ FROM T_RICC_SCHEMECONENTRY"));

        // The scheme upgrade creates entries 1 and 2, so the added entry then takes sequence 3.
        new UpgradeSchemeConfigServiceImpl().afterExecuteSqlWithResult("1.5.0", null, "sys", null);
        assertTrue(new UpgradeScAddItemEntryServiceImpl().afterExecuteSqlWithResult("1.5.0", null, "sys", null).isSuccess());
        assertEquals(List.of("1", "2", "3"), column("SELECT FSEQ FROM T_RICC_SCHEMECONENTRY ORDER BY FSEQ"));

        // A second run reports failure with the insert-failure message, which is how the test pins
        // down "only once".
        UpgradeResult again = new UpgradeScAddItemEntryServiceImpl().afterExecuteSqlWithResult("1.5.0", null, "sys", null);
        assertFalse(again.isSuccess());
        assertTrue(again.getErrorInfo().startsWith("升级同步方案配置数据,插入分录子任务数据失败"));
    }

    @Test
    void onlyRecentJobFormsOfLoggedTasksStillInCreateAreRemoved() {
        new UpgradeRiccScheduleDataServiceImpl().afterExecuteSqlWithResult("1.5.0", null, "sys", null);

        // Only job forms of recent logged tasks still in create are deleted, so the closed, old
        // and running ones remain, listed by task id.
        assertEquals(List.of("T_CLOSED", "T_OLD", "T_RUNNING"), column("SELECT FTASKID FROM T_SCH_JOBFORM ORDER BY FTASKID"));
    }

    @Test
    void aJarIdThatIsNoNumberFailsAfterTheJarsBeforeItAreRemoved() {
        UpgradeResult result = new NewUpgradeExtJarServiceImpl().afterExecuteSqlWithResult("1.5.0", null, "sys", null);

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("NumberFormatException"));
        // The jars listed before the bad id are already gone when the parse fails, so only these
        // two ids remain.
        assertEquals(List.of(1380000000000090002L, "ext-90003"), ExtJarApi.list().stream().map(jar -> jar.get("id")).toList());
    }

    @Test
    void theCommonPartForwardsToTheBusinessPartsJarCleaning() {
        UpgradeResult result = new kd.sys.ricc.common.api.service.UpgradeExtJarServiceImpl()
                .afterExecuteSqlWithResult("1.5.0", null, "sys", null);

        // The failure of the business-part cleaning on the same data comes back under the common
        // part's own error message.
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().startsWith("ricc热部署jar包清除缓存和数据库数据发生异常"));
    }
}
