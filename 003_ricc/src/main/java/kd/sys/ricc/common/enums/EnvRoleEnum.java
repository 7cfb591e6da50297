/*
 * Environment roles, each carrying a localized name, a numeric-string code and a localized
 * explanation. The constructor arguments come from two static switch lookups keyed by the same
 * code. These run once during enum initialization, so each constant's text is fixed after the
 * class loads. fromVal turns a stored code back into a constant, and toString joins all three
 * fields.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 环境角色枚举
 *
 */
public enum EnvRoleEnum {

    SRC(getEnumName("0"), "0",  getEnumExplain("0")),

    PRD(getEnumName("1"), "1",  getEnumExplain("1")),

    UAT(getEnumName("2"),  "2",  getEnumExplain("2")), //UAT环境

    /**
     * Codes skip "3": UAT is "2" and SIT is "4", so fromVal("3") returns null.
     */
    SIT(getEnumName("4"),  "4",  getEnumExplain("4")),//SIT环境

    DEV(getEnumName("5"), "5",  getEnumExplain("5")), //二开环境

    NIC(getEnumName("6"), "6",  getEnumExplain("6"));

    private final String name;
    private final String val;
    private final String explain;

    /**
     * Maps a code to its localized role name with one ResManager key per case; a code without a
     * case, such as "3", leaves the result as the empty string rather than null.
     */
    private static String getEnumName(String val){
        String enumName = "";
        switch (val){
            case "0":
                enumName = ResManager.loadKDString("配置环境",
                        "EnvRoleEnum_0", "sys-ricc-common",
                        new Object[0]);
                break;
            case "1":
                enumName = ResManager.loadKDString("生产环境",
                        "EnvRoleEnum_1", "sys-ricc-common",
                        new Object[0]);
                break;
            case "2":
                enumName = ResManager.loadKDString("UAT环境",
                        "EnvRoleEnum_14", "sys-ricc-common",
                        new Object[0]);
                break;
            case "4":
                enumName = ResManager.loadKDString("SIT环境",
                        "EnvRoleEnum_4", "sys-ricc-common",
                        new Object[0]);
                break;
            case "5":
                enumName = ResManager.loadKDString("开发环境",
                        "EnvRoleEnum_5", "sys-ricc-common",
                        new Object[0]);
                break;
            case "6":
                enumName = ResManager.loadKDString("非受控环境",
                        "EnvRoleEnum_6", "sys-ricc-common",
                        new Object[0]);
                break;
            default:
                break;
        }
        return enumName;
    }

    /**
     * Uses the same switch shape for the explanation text, again falling back to the empty string
     * for an unknown code; every code the constants pass is handled by both switches.
     */
    private static String getEnumExplain(String val){
        String enumExplain = "";
        switch (val){
            case "0":
                enumExplain = ResManager.loadKDString("基础配置源头，不可以做业务操作和测试的数据中心。",
                        "EnvRoleEnum_7", "sys-ricc-common",
                        new Object[0]);
                break;
            case "1":
                enumExplain = ResManager.loadKDString("客户正式使用的数据中心。",
                        "EnvRoleEnum_8", "sys-ricc-common",
                        new Object[0]);
                break;
            case "2":
                enumExplain = ResManager.loadKDString("仿生产环境的数据中心。",
                        "EnvRoleEnum_9", "sys-ricc-common",
                        new Object[0]);
                break;
            case "3":
                enumExplain = ResManager.loadKDString("用于二开集成测试的数据中心。",
                        "EnvRoleEnum_10", "sys-ricc-common",
                        new Object[0]);
                break;
            case "4":
                enumExplain = ResManager.loadKDString("用于验证基础配置是否正确的数据中心。",
                        "EnvRoleEnum_11", "sys-ricc-common",
                        new Object[0]);
                break;
            case "5":
                enumExplain = ResManager.loadKDString("用于二开环境开发测试的数据中心。",
                        "EnvRoleEnum_12", "sys-ricc-common",
                        new Object[0]);
                break;
            case "6":
                enumExplain = ResManager.loadKDString("用于公共演示环境的数据中心。",
                        "EnvRoleEnum_13", "sys-ricc-common",
                        new Object[0]);
                break;
            default:
                break;
        }
        return enumExplain;
    }

    EnvRoleEnum(String name, String val, String explain) {
        this.name = name;
        this.val = val;
        this.explain = explain;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    public String getExplain() {
        return explain;
    }

    /**
     * Joins name, code and explanation with colons; for example, PRD gives its localized name,
     * then ":1:", then its explanation. Use getVal to obtain the code rather than splitting this
     * string.
     */
    @Override
    public String toString() {
        return name + ":" + val + ":" + explain;
    }

    /**
     * Returns the first constant whose code equals val; for example, "5" gives DEV. It returns
     * null when StringUtils.isEmpty reports val as empty or when nothing matches, so callers must
     * check for null.
     */
    public static EnvRoleEnum fromVal(String val) {
        if (!StringUtils.isEmpty(val)) {
            for (EnvRoleEnum roleEnum : EnvRoleEnum.values()) {
                if (StringUtils.equals(val, roleEnum.getVal())) {
                    return roleEnum;
                }
            }
        }
        return null;
    }
}
