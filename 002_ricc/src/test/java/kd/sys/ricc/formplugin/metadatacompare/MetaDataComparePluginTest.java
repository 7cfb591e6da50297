/*
 * Checks the metadata compare page. Comparing business object DEMOFORM with the target through
 * user 13900000001 fills one entry row for the form and each extension. Differing cells are
 * coloured by cell styles the page sends through its client proxy. WebServer.stopAll() runs after
 * the test.
 */
package kd.sys.ricc.formplugin.metadatacompare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import host.WebServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.sys.ricc.TestData;

class MetaDataComparePluginTest {

    @BeforeEach
    void start() {
        TestData.start("compare.json");
    }

    @AfterEach
    void stop() {
        WebServer.stopAll();
    }

    @Test
    void formAndExtensionsAreComparedWithTheTarget() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_metadatacompare");
        FormView page = Forms.open(parameter, null);
        // The target user is what the compare connects to the target with.
        page.getModel().setValue("bizobject", "DEMOFORM");
        page.getModel().setValue("targetdatacenteruser", "13900000001");

        Forms.operate(page, "compare");

        List<DynamicObject> rows = page.getModel().getEntryEntity("metadatacompareentry");
        // The base form comes first, then its extensions in number order.
        assertEquals(List.of("demo_order", "demo_order_ext1", "demo_order_ext2"),
                rows.stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        assertTrue(rows.get(0).getBoolean("hasdiff"));
        // Row 0 differs from the target at version 3; the first extension has target version 1.
        assertEquals("3", rows.get(0).getString("tarversion"));
        assertEquals("1", rows.get(1).getString("tarversion"));
        // The second extension is absent on the target, so its target number is empty.
        assertEquals("", rows.get(2).getString("tarnumber"));
        // Gathers every cell style the page sent: each action's third element is an array whose
        // first item is a list of CellStyle, turned into "row:field" text.
        List<String> red = page.getService(IClientViewProxy.class).getActions().stream()
                .flatMap(a -> ((List<?>) ((Object[]) a[2])[0]).stream())
                .map(s -> ((CellStyle) s).getRow() + ":" + ((CellStyle) s).getFieldKey())
                .collect(Collectors.toList());
        assertTrue(red.containsAll(List.of("1:tarversion", "1:srcversion", "2:srcisv")), red.toString());
        // Row 0 is marked hasdiff yet none of its cells is styled; the styles only fall on the
        // extension rows.
        assertFalse(red.stream().anyMatch(s -> s.startsWith("0:")), red.toString());
    }
}
