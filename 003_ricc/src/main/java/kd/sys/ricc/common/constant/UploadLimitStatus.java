/*
 * Two upload limit strings, "all" and "audit"; instances can still be constructed.
 */
package kd.sys.ricc.common.constant;

public final class UploadLimitStatus {
	
	public static final String ALL = "all";//全部
	
	public static final String AUDIT = "audit";//已审核
	
}
