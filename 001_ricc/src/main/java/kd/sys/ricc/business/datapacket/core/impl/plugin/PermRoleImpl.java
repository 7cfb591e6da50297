/*
 * Exports and imports perm_role records through the same DataPacketHelper role methods that
 * PermOpRuleImpl uses, differing only in the entity name passed.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

public class PermRoleImpl implements ISubDataPacket {

	@Override
	public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
		return DataPacketHelper.roleExport(sdpInputParams, "perm_role");
	}

	@Override
	public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
		return DataPacketHelper.roleImport(sdpInputParams, "perm_role");
	}

}
