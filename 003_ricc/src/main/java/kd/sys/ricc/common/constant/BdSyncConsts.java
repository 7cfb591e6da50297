/*
 * Holds string keys for the two base-data import modes and the four synchronization status codes,
 * which are the digit strings 0 to 3.
 */
package kd.sys.ricc.common.constant;

public final class BdSyncConsts {

    public static final String IMPORT_WITH_TEMP_URL = "importWithTempUrl";
    public static final String IMPORT_WITH_FILE = "importWithFile";

    /** 同步状态*/
    public static final String SUCCESS = "0";
    public static final String PART_SUCCESS = "1";
    public static final String FAILED = "2";
    public static final String RUNING = "3";

}
