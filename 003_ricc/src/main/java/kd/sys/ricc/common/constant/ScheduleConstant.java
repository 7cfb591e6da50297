/*
 * Cache key names for a job form, a task id, start and finish flags, and a failure message.
 */
package kd.sys.ricc.common.constant;

public class ScheduleConstant {
	
	public static final String CACHEKEY_JOBFORMINFO = "ricc_jobforminfo";
	
	public static final String CACHEKEY_TASKID = "ricc_taskid";
	
	public static final String CACHEKEY_ISSTART = "isstart";
	
	public static final String CACHEKEY_ISFINISHED = "isfinished";
	
	public static final String FAILMESSAGE = "failmessage";
}
