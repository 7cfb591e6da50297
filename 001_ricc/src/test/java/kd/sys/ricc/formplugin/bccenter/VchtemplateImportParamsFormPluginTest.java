package kd.sys.ricc.formplugin.bccenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.DataCenter;
import host.Forms;
import host.Seed;
import host.Ui;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

class VchtemplateImportParamsFormPluginTest {
    private FormView page;

    @BeforeEach
    void open() {
        DataCenter.start("test");
        Seed.dataCenter(JSON.parseObject("{\"user\": {\"id\": 10001, \"number\": \"admin\", \"isadmin\": true},"
                + "\"data\": {\"bos_org\": [{\"id\": 1380000000000020001, \"number\": \"1010\"}]}}"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_vchtplimportparam");
        page = Forms.open(parameter, null);
        Ui.drain();
    }

    @Test
    void emptyOrgIsAskedFor() {
        Forms.click(page, "btnok");

        assertEquals(List.of("tip: 请填写字段【org】"), Ui.drain());
        assertNull(page.getReturnData());
    }

    @Test
    void orgIsReturnedWithItsNumber() {
        page.getModel().setValue("org", 1380000000000020001L);

        Forms.click(page, "btnok");

        Map<?, ?> returned = (Map<?, ?>) page.getReturnData();
        assertEquals(1380000000000020001L, returned.get("org"));
        assertEquals("1010", returned.get("org_number"));
    }
}
