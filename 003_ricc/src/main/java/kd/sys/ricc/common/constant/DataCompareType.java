/*
 * Holds three data-compare type keys: metadata, business data and batch comparison.
 */
package kd.sys.ricc.common.constant;

/**
 数据比对类型常量类
 */
public class DataCompareType {
    private DataCompareType() {
    }

    public static final String META_DATA = "meta";
    public static final String BIZ_DATA = "biz";
    public static final String BATCH_DATA_COMPARE = "batchdatacompare";
}
