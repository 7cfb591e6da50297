/*
 * Tests the save operation of the config item form. Each case opens a fresh form view on a newly
 * started "test" data center, sets the number and the preset flag, and runs save. It then checks
 * the operation result, the messages drained from the UI and whether a row with that number now
 * exists. A non-preset number is rejected unless it starts with "c_". The preset item "C_Preset"
 * is saved even though its upper-case prefix is not "c_".
 */
package kd.sys.ricc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataCenter;
import host.Forms;
import host.Ui;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ConfigItemOrTreeSaveOpTest {

    @BeforeEach
    void start() {
        DataCenter.start("test");
    }

    /**
     * Opens a new view with no parent on each call, so the two saves in one test do not share a
     * model. It returns the save result for the caller to assert on.
     */
    private static OperationResult save(String number, boolean preset) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_configitems");
        FormView view = Forms.open(parameter, null);
        view.getModel().setValue("number", number);
        view.getModel().setValue("ispreset", preset);
        return Forms.operate(view, "save");
    }

    private static boolean saved(String number) {
        return QueryServiceHelper.exists("ricc_configitems", new QFilter("number", "=", number).toArray());
    }

    @Test
    void numberOfANonPresetItemMustStartWithC() {
        // Rejected because the number lacks the "c_" prefix. The error must appear among the
        // drained UI messages, and the store must not hold the row.
        assertFalse(save("user_item", false).isSuccess());
        assertTrue(Ui.drain().contains("error: 保存失败，非预置数据编码需以“c_”开头"));
        assertFalse(saved("user_item"));

        assertTrue(save("c_user_item", false).isSuccess());
        assertTrue(saved("c_user_item"));
    }

    @Test
    void presetItemIsSavedWhateverItsNumber() {
        OperationResult result = save("C_Preset", true);
        assertTrue(result.isSuccess());
        // Exactly one primary key is reported as saved.
        assertEquals(1, result.getSuccessPkIds().size());
        assertTrue(saved("C_Preset"));
    }
}
