/*
 * Implements the packet interface with empty stubs: both export and import ignore their input and
 * return a fresh SdpOutputParams with nothing set.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

public class ReconciliationImpl implements ISubDataPacket {

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        return sdpOutputParams;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        return sdpOutputParams;
    }
}
