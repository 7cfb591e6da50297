/*
 * Plugs "wb" data into the packet framework: export uses the shared common XML export path and
 * import the shared import path, each keyed by "wb".
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

public class WritebackruleImpl implements ISubDataPacket {

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        return DataPacketHelper.commonXmlExportPacket(sdpInputParams, "wb");
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        return DataPacketHelper.importPacket(sdpInputParams, "wb");
    }
}
