/*
 * Exports and imports perm_operationruleassign records by passing each request, with that entity
 * name, to the shared DataPacketHelper role export and import methods, adding no logic of its own.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * perm_operationruleassign实现类
 */
public class PermOpRuleImpl implements ISubDataPacket {

	@Override
	public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
		return DataPacketHelper.roleExport(sdpInputParams, "perm_operationruleassign");
	}

	@Override
	public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
		return  DataPacketHelper.roleImport(sdpInputParams, "perm_operationruleassign");
	}
}
