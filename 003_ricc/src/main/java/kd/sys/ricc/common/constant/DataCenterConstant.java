/*
 * Keys under which data-center settings are held: environment URL, app secret, account and tenant
 * ids, environment type, and the source, destination and target data centers with the target user
 * and key. DEST_DATACENTER has the same value as CommonConstant.DESTDATACENTER.
 */
package kd.sys.ricc.common.constant;

public class DataCenterConstant {

    private DataCenterConstant() {}

    /**
     * 互联互通环境URL
     */
    public static final String ENV_URL = "evnurl";

    /**
     * APP私有key
     */
    public static final String APP_SECRET = "appsecuret";

    /**
     * 环境账户id
     */
    public static final String ACCOUNT_ID = "accountId";

    /**
     * 环境tenantId
     */
    public static final String TENANT_ID = "tenantid";

    /**
     * 环境类型
     */
    public static final String ENV_TYPE = "evntype";

    /**
     * 源数据中心
     */
    public static final String SRC_DATA_CENTER = "srcdatacenter";

    /**
     * 目标数据中心
     */
    public static final String DEST_DATACENTER = "destdatacenter";

    /**
     * 目标数据中心
     */
    public static final String TARGET_DATA_CENTER = "targetdatacenter";

    /**
     * 目标数据中心用户
     */
    public static final String TARGET_DATA_CENTER_USER = "targetdatacenteruser";
    
    /**
     * 目标数据中心tarDataCenterPk
     */
    public static final String TARGET_DATA_CENTER_PK = "tarDataCenterPk";

}
