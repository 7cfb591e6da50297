/*
 * Exports and imports business roles as JSON packets. Export drops two preset roles from the
 * selection, or from all matching rows when nothing is selected. If no role is left, export fails
 * with a message. Import proceeds only for an administrator, and a successful import clears the
 * permission cache.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.query.CommonQuery;

public class PermBizRoleImpl extends JsonDataPacketImpl {

	@Override
	public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
		ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
		//过滤掉预置的业务角色，只选中预置的业务角色时屏蔽传输
		Set<Long> riccBizPermSet = new HashSet<>(2);
		// Rows whose primary key equals one of these Long values are left out of the export.
		riccBizPermSet.add(1407809474541912064L);
		riccBizPermSet.add(1407814994422136832L);
		SdpOutputParams sdpOutputParams = new SdpOutputParams();
		// 未选数据时全部导出，同样过滤掉预置的业务角色
		if (selectRows.isEmpty()) {
			// The entity number and filters come from the request params, so an empty selection
			// becomes every row they match.
			selectRows = CommonQuery.getAllSelectDatas(getEntityNumber(sdpInputParams.getParam()), getFilters(sdpInputParams.getParam()));
		}
		ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
		for (ListSelectedRow selectRow : selectRows) {
			if (!riccBizPermSet.contains(selectRow.getPrimaryKeyValue())) {
				listSelectedRows.add(selectRow);
			}
		}
		// Only preset roles selected (or all there is): an empty selection would export everything.
		if (listSelectedRows.isEmpty()) {
			sdpOutputParams.setSuccess(false);
			sdpOutputParams.append(ResManager.loadKDString("实施配置中心预置的业务角色无需进行传输，请重新选择数据。",
					"DataPacketHelper_4", "sys-ricc-business"));
			return sdpOutputParams;
		}
		sdpInputParams.setSelectRows(listSelectedRows);
		return super.exportPacket(sdpInputParams);
	}

	@Override
	protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams){
		// Does not call the base check: success depends only on whether the current user is an
		// administrator, and a message is added when they are not.
		boolean isAdmin = PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId());
		sdpOutputParams.setSuccess(isAdmin);
		if (!isAdmin){
			sdpOutputParams.append(ResManager.loadKDString("管理员才可以设置业务角色，请添加权限后再试", "PermBizRoleImpl_0", "sys-ricc-business"));
		}
	}

	@Override
	public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
		SdpOutputParams sdpOutputParams = super.importPacket(sdpInputParams);

		// Cached permission data is cleared only after a successful import.
		if (sdpOutputParams.isSuccess()) {
			CacheMrg.clearAllCache();
		}
		return sdpOutputParams;
	}

}
