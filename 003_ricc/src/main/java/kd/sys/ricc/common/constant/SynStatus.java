/*
 * Sync status codes "0" to "3"; done "1" and failed "2" use the same digits as log success and
 * fail.
 */
package kd.sys.ricc.common.constant;

public final class SynStatus {
	
	public static final String NOT_SYN = "0";
	
	public static final String SYN_DONE = "1";
	
	public static final String SYN_FAILED = "2";
	
	public static final String SYN_UNDONE = "3";

	private SynStatus() {
		throw new IllegalStateException("Utility class");
	}
	
}
