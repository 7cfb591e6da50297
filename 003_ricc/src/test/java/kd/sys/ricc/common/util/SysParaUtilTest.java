/*
 * Tests SysParaUtil's packet permissions, which depend on the environment role and control mode
 * kept in the ricc_initconfig row. Each test starts a fresh "test" data center, may save that row
 * under SysParaUtil's fixed primary key, then checks the permission answers and the save path.
 * Role "0" may add, create, upload and build metadata packets but not download, while role "1" may
 * only download. With no row, or with role "3", the checks throw RiccBizException.
 */
package kd.sys.ricc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.enums.ControlMode;
import kd.sys.ricc.exception.RiccBizException;

class SysParaUtilTest {

    @BeforeEach
    void start() {
        DataCenter.start("test");
    }

    private static void configure(String envRole, ControlMode mode) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("ricc_initconfig");
        // Saved under SysParaUtil's own fixed key, so it is the row SysParaUtil reads.
        config.set("id", SysParaUtil.INIT_CONFIG_PK_ID);
        config.set("envrole", envRole);
        config.set("storagepath", "/packets");
        // The control mode is written into the environment entry through SysParaUtil itself, so
        // the rows have the shape it reads back.
        SysParaUtil.setControlEntry(mode, config.getDynamicObjectCollection(SysParaUtil.ENV_ENTRY));
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    @Test
    void configEnvironmentMayPackButNotDownload() {
        configure("0", ControlMode.STRONG_CONTROL);
        assertTrue(SysParaUtil.canAddPacket());
        assertTrue(SysParaUtil.canCreatePacket());
        assertTrue(SysParaUtil.canUploadPacket());
        assertFalse(SysParaUtil.canDownLoadPacket());
        assertTrue(SysParaUtil.canMetaPacket());
        // The configured path "/packets" appears at the end of the save path, followed by a slash.
        assertTrue(SysParaUtil.getSavePath().endsWith("/packets/"));
    }

    @Test
    void productionMayOnlyDownload() {
        configure("1", ControlMode.STRONG_CONTROL);
        assertFalse(SysParaUtil.canAddPacket());
        assertFalse(SysParaUtil.canCreatePacket());
        assertFalse(SysParaUtil.canUploadPacket());
        assertTrue(SysParaUtil.canDownLoadPacket());
        assertFalse(SysParaUtil.canMetaPacket());
        // In production, a packet status of "A" still does not permit upload.
        assertFalse(SysParaUtil.isAllowUploadWithPacketStatus("A"));
    }

    @Test
    void unconfiguredSystemIsReported() {
        RiccBizException e = assertThrows(RiccBizException.class, SysParaUtil::canAddPacket);
        assertTrue(e.getMessage().startsWith("系统还没进行参数配置"));
        // Even without configuration the save path resolves, ending in a ricc_datapacket folder.
        assertTrue(SysParaUtil.getSavePath().endsWith("/ricc_datapacket/"));
    }

    @Test
    void roleWithoutEntryRowIsReportedAsUnconfigured() {
        configure("3", ControlMode.STRONG_CONTROL);
        assertThrows(RiccBizException.class, SysParaUtil::canAddPacket);
        // The stored role still reads back as "3", even though the permission checks treat it as
        // unconfigured.
        assertEquals("3", SysParaUtil.getenvRole());
    }
}
