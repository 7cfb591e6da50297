/*
 * Control modes coded "1" and "2", which fromVal resolves from stored strings.
 */
package kd.sys.ricc.common.enums;

import kd.sys.ricc.common.util.StringUtils;

/**
 * 管控模式
 */
public enum ControlMode {
	
	WEAK_CONTROL("1"), 
	STRONG_CONTROL("2");
	
	private String mode;

	ControlMode(String mode) {
		this.mode = mode;
	}
	
	public String getMode() {
		return mode;
	}
	
	/**
	 * Linear search over both modes: "2" yields STRONG_CONTROL, while an empty value or any other
	 * string yields null.
	 */
	public static ControlMode fromVal(String val) {
		if (!StringUtils.isEmpty(val)) {
			for (ControlMode controlMode : ControlMode.values()) {
				if (StringUtils.equals(val, controlMode.mode)) {
					return controlMode;
				}
			}
		}
		return null;
	}
}
