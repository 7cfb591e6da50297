/*
 * Packing modes exposed through getValue as codes "1" and "2"; no reverse lookup exists.
 */
package kd.sys.ricc.common.enums;

public enum PackMode {

	/*
	 * 一键打包
	 */
	ONE_KEY_PACK("1"), 
	/*
	 * 直接添加
	 */
	ADD_DIRECTLY("2");

	private String intValue;

	private PackMode(String value) {
		intValue = value;
	}

	public String getValue() {
		return intValue;
	}
}
