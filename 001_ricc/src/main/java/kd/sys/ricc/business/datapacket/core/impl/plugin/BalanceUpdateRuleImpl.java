/*
 * Exports and imports a data packet by handing the input parameters to DataPacketHelper's shared
 * XML export and import routines, tagged with the type code "bur".
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * @description:余额更新规则
 */
public class BalanceUpdateRuleImpl implements ISubDataPacket {

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        return DataPacketHelper.commonXmlExportPacket(sdpInputParams,"bur");
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        // Import uses the same "bur" tag as export, so both directions go through matching helper
        // handling.
        return DataPacketHelper.importPacket(sdpInputParams,"bur");
    }




}
