/*
 * Exports and imports a data packet by handing the input parameters to DataPacketHelper's shared
 * XML export and import routines, tagged with the type code "cr".
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * @description: 业务关系实体（单据转换规则）
 */
public class BOTPImpl implements ISubDataPacket {

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        return DataPacketHelper.commonXmlExportPacket(sdpInputParams, "cr");
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        // Import passes the same "cr" tag as export, so a packet exported here is read back
        // through the same handling.
        return DataPacketHelper.importPacket(sdpInputParams,"cr");
    }
}
