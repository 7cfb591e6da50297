/*
 * Import option keys in two groups: how records are written (new only, overridenew, or override)
 * and which route is used (excel, custom, json or microService). CUSTOM_IMPORT has the same value
 * as CommonConstant.CUSTOM.
 */
package kd.sys.ricc.common.constant;

public final class ImportType {

    private ImportType() {}

    /** 仅新增*/
    public static final String NEW = "new";
    /** 将新增，否则会被忽略*/
    public static final String OVERRIDENEW = "overridenew";
    /** 覆盖,不存在则新增*/
    public static final String OVERRIDE = "override";
    /** 标准导入*/
    public static final String STANDARD_IMPORT = "excel";
    /** 自定义导入*/
    public static final String CUSTOM_IMPORT = "custom";
    /** 序列化导入*/
    public static final String SERIALIZED_IMPORT = "json";
    /** 微服务导入*/
    public static final String MICRO_SERVICE = "microService";
}
