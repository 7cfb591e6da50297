package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class SysParameterImplTest {
    private static final long ITEM = 30031L;

    @BeforeEach
    void start() {
        PacketRun.start("sysparam.json");
    }

    /** The custom parameters the system parameter page hands on for the parameter: all its orgs, the fields chosen. */
    private static void export(String paramId, String appId, String fields, String paramForm) {
        SdpOutputParams export = PacketRun.export(ITEM, Map.of(paramId, Map.of("appid", appId, "org", "", "fields", fields, "paramobj", paramForm)),
                null, paramId);
        assertTrue(export.isSuccess(), export.getErrorStr());
    }

    private static void change(Object pk, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, "bos_svc_sysparameter");
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static DynamicObject parameterOf(long orgId) {
        return QueryServiceHelper.queryOne("bos_svc_sysparameter", "fdata,flockfields",
                new QFilter("fparamid", "=", "PARAM_SAL").and("forgid", "=", orgId).toArray());
    }

    @Test
    void parametersWithTheirLockAndSelectedFieldsAreImportedBack() {
        export("PARAM_SAL", "APP_SAL", "autoaudit,maxqty", "demo_sal_param");
        change(1380000000000040001L, "fdata", "{\"_Type_\":\"demo_sal_param\",\"autoaudit\":false,\"maxqty\":1,\"remark\":\"改过\"}");
        change(1380000000000040001L, "flockfields", "");
        DeleteServiceHelper.delete("bos_svc_sysparameter", new QFilter("id", "=", 1380000000000040002L).toArray());
        DynamicObject console = BusinessDataServiceHelper.loadSingle("PARAM_SAL", "bos_sysparaconsole");
        console.set("selectedfields", "");
        SaveServiceHelper.save(new DynamicObject[]{console});

        SdpOutputParams imported = PacketRun.importLast(ITEM);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(2, imported.getParam().get("successCount"));
        DynamicObject east = parameterOf(1380000000000020001L);
        assertEquals(Map.of("_Type_", "demo_sal_param", "autoaudit", true, "maxqty", 5, "remark", "改过"), JSON.parseObject(east.getString("fdata")));
        assertEquals("autoaudit", east.getString("flockfields"));
        assertEquals(9, JSON.parseObject(parameterOf(1380000000000020002L).getString("fdata")).getIntValue("maxqty"));
        assertEquals("autoaudit,maxqty", BusinessDataServiceHelper.loadSingle("PARAM_SAL", "bos_sysparaconsole").getString("selectedfields"));
    }

    @Test
    void publicParametersAreImportedBack() {
        export("PARAM_PUB", " ", "", "demo_pub_param");
        SystemParamServiceHelper.savePublicParameter(Map.of("pubtext", "改过", "pubother", "保留"));

        SdpOutputParams imported = PacketRun.importLast(ITEM);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals("统一", SystemParamServiceHelper.loadPublicParameterFromCache("pubtext"));
        assertEquals("保留", SystemParamServiceHelper.loadPublicParameterFromCache("pubother"));
    }

    @Test
    void orgMissingInTheTargetIsReported() {
        export("PARAM_SAL", "APP_SAL", "", "demo_sal_param");
        DeleteServiceHelper.delete("bos_org", new QFilter("number", "=", "1020").toArray());

        SdpOutputParams imported = PacketRun.importLast(ITEM);

        assertFalse(imported.isSuccess());
        assertEquals(1, imported.getParam().get("failedCount"));
        assertTrue(imported.getErrorStr().contains("当前系统不存在组织编码为”1020”的组织信息"), imported.getErrorStr());
    }
}
