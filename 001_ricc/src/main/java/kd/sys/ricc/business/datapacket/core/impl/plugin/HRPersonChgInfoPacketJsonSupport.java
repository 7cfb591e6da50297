/*
 * Supplies the JSON packet base class with the related entities hpfs_chgaction and hpfs_chgrule,
 * each linked through its own reference field and "id".
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;

/** 人员信息变动类型 HR基础数据-人员信息变动
 */
public class HRPersonChgInfoPacketJsonSupport extends JsonSupportSubEntityImpl {

	@Override
	protected List<EntityMappingInfo> getSubEntityList() {
		List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>(2);
		entityMappingInfoList.add(new EntityMappingInfo("hpfs_chgaction", "chgaction_id", "id"));
		entityMappingInfoList.add(new EntityMappingInfo("hpfs_chgrule", "chgrule_id", "id"));
		return entityMappingInfoList;
	}
}
