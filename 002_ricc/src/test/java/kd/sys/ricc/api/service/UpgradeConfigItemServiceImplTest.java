/*
 * Runs the upgrade hook on data seeded from upgrade.json. It then checks that configuration item
 * 30001 loads a page reference that resolves to the form with id 2XK7Q9L0ABC and number bos_org.
 */
package kd.sys.ricc.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.TestData;

class UpgradeConfigItemServiceImplTest {

    @Test
    void theItemLoadedAfterTheUpgradeShowsThePageByItsFormId() {
        TestData.start("upgrade.json");

        // The hook is called with version 1.5.0 and app sys, and the other arguments are null.
        new UpgradeConfigItemServiceImpl().afterExecuteSqlWithResult("1.5.0", null, "sys", null);

        DynamicObject page = BusinessDataServiceHelper.loadSingle(30001L, "ricc_configitems").getDynamicObject("page");
        assertEquals("2XK7Q9L0ABC", page.getPkValue());
        assertEquals("bos_org", page.getString("number"));
    }
}
