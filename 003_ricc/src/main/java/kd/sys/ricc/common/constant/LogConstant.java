/*
 * Shared string constants for log records: field keys, operation-type codes and state codes, all
 * used statically. Operation types run from "0" to "7" and states use "1" success, "2" fail, "3"
 * partial success and "4" running. Both sets reuse the same digit strings, so "2" means packet as
 * an operation type but fail as a state. Always compare a value against the constant group for the
 * field being read. The private constructor throws, so even reflective instantiation fails.
 */
package kd.sys.ricc.common.constant;

public final class LogConstant {
	public static final String RICC_LOG = "ricc_log";
	
	public static final String RICC_BASEDATA_LOG = "ricc_basedata_log";
	
	public static final String RICC_PACKET_ID = "packet";

	public static final String RICC_BILLNO = "billno";

	public static final String RICC_NAME = "name";

	public static final String RICC_OPUSER = "opuser";

	public static final String RICC_OPTIME = "optime";
	
	public static final String RICC_OPENDTIME = "opendtime";
	
	public static final String RICC_USETIME = "usetime";
	
	

	public static final String RICC_OPTYPE = "optype";
	
	public static final String RICC_STATE = "state";

	public static final String RICC_MESSAGE = "message";
	
	public static final String RICC_MESSAGE_TAG = "message_tag";
	
	public static final String RICC_DEVMESSAGE = "devmessage";
	
	public static final String RICC_DEVMESSAGE_TAG = "devmessage_tag";
	
	public static final String RICC_TASKID = "taskid";
	
	public static final String RICC_TRACEID = "traceid";
	
	public static final String RICC_SUCCESSCOUNT = "successcount";
	
	public static final String RICC_FAILEDCOUNT = "failedcount";

	/**
	 * 日志中的打包操作类型
	 */
	public static final String RICC_OPTYPE_SYNC = "0";
	
	public static final String RICC_OPTYPE_TRANPORT = "1";
	
	public static final String RICC_OPTYPE_PACKET = "2";
	
	public static final String RICC_OPTYPE_ADDTOPACKET = "3";
	
	public static final String RICC_OPTYPE_ADDTRANSFER = "4";
	
	public static final String RICC_OPTYPE_TRANSFERANDSYNC = "5";
	
	public static final String RICC_OPTYPE_UPLOAD = "6";
	
	public static final String RICC_OPTYPE_DOWNLOAD = "7";
	
	/**
	 * Fail is "2" and success is "1", so the state is not a 0/1 flag, and no state constant here
	 * uses "0".
	 */
	public static final String RICC_STATE_FAIL = "2";
	
	public static final String RICC_STATE_SUCCESS = "1";
	
	public static final String RICC_STATE_PARTSUCCESS = "3";
	
	public static final String RICC_STATE_RUNNING = "4";
	
	public static final String RICC_LOG_ENTRY_SYNSTATUS = "entrysynstatus";

	public static final String RICC_LOG_ENTRY_SYNLOG = "synlog";
	
	public static final String RICC_LOG_ENTRY_SYNLOG_TAG = "synlog_tag";
	
	public static final String RICC_TARGET_DATA_CENTER = "targetdatacenter";
	
	public static final String RICC_TARGET_DATA_CENTER_USER = "targetdatacenteruser";
	
	public static final String RICC_ENTRY_LOG = "synlogentry";
	
	/**
	 * Entry-level counts use keys separate from successcount and failedcount, so per-entry totals
	 * and whole-log totals are stored under different names.
	 */
	public static final String RICC_ENTRY_SUCCESS_COUNNT = "entrysuccesscount";
	
	public static final String RICC_ENTRY_FAILED_COUNT = "entryfailedcount";
	
	public static final String RICC_LOG_LAYOUT = "ricc_log_layout";

	private LogConstant() {
		throw new IllegalStateException("Utility class");
	}
}
