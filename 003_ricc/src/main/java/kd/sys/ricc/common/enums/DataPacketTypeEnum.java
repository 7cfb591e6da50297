/*
 * Packet types coded "1" for configuration item, "2" for metadata and "3" for base data, each with
 * a localized label fetched once during enum initialization.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据包类型
 */
public enum DataPacketTypeEnum {

	/**
	 * Codes start at "1", so no packet type constant carries "0".
	 */
	CONFIG(getConfigName(), "1"),
	METADATA(getMetadataName(), "2"),
	BASEDATA(getBasedataName(), "3");

	private String name;// 类型名称

	private String val;// 类型

	DataPacketTypeEnum(String name, String val) {
		this.name = name;
		this.val = val;
	}

	public String getName() {
		return name;
	}

	public String getVal() {
		return val;
	}


	private static String getConfigName(){
		return ResManager.loadKDString("配置项",
				"DataPacketTypeEnum_0", "sys-ricc-common",
				new Object[0]);
	}

	private static String getMetadataName(){
		return ResManager.loadKDString("元数据",
				"DataPacketTypeEnum_1", "sys-ricc-common",
				new Object[0]);
	}

	private static String getBasedataName(){
		return ResManager.loadKDString("基础数据项",
				"DataPacketTypeEnum_2", "sys-ricc-common",
				new Object[0]);
	}

}
