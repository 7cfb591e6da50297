/*
 * Packet data sources coded "0", "1" and "2"; each label is loaded through ResManager once at
 * class initialization and then returned unchanged by getName.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据包的数据来源：0 手工新增，1 手工上传，2 在线传输
 */
public enum PacketDataSourceTypeEnum {

    DATASOURCE_NEW(getDatasourceNew(), "0"),
    DATASOURCE_UPLOAD(getDatasourceUpload(), "1"),
    /**
     * No method maps a code back to a constant, so callers compare against getVal, for instance
     * "2" for DATASOURCE_TRANSFER.
     */
    DATASOURCE_TRANSFER(getDatasourceTransfer(), "2");

    private final String name;
    private final String val;

    PacketDataSourceTypeEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    private static String getDatasourceNew() {
        return ResManager.loadKDString("手工新增",
                "PacketDataSourceTypeEnum_0", "sys-ricc-common",
                new Object[0]);
    }

    private static String getDatasourceUpload() {
        return ResManager.loadKDString("手工上传",
                "PacketDataSourceTypeEnum_1", "sys-ricc-common",
                new Object[0]);
    }

    private static String getDatasourceTransfer() {
        return ResManager.loadKDString("在线传输",
                "PacketDataSourceTypeEnum_2", "sys-ricc-common",
                new Object[0]);
    }
}
