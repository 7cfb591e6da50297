/*
 * Permission levels for creating and changing base data, each pairing a localized message with a
 * code: "0", "1" or "2", or "-1" when nothing is configured. The messages come from ResManager
 * lookups that run once while the enum class initializes, so getName returns the text captured at
 * that point.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BaseDataRightEnum {

    NO_NEWANDCHANGE_PERM(getNoRightName(), "0"),
    HAVE_NEWANDCHANGE_PERM(getHaveRightName(), "1"),
    HAVE_CHANGE_NONEW_PERM(getHaveSomeRightName(), "2"),
    /**
     * NO_DATA uses "-1" to keep it apart from the three permission codes; its message tells the
     * user where the missing setting is made.
     */
    NO_DATA(getNoData(), "-1");

    // 名称
    private String name;

    // 权限值
    private String val;

    BaseDataRightEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    private static String getNoRightName(){
        return ResManager.loadKDString("不允许新增和修改。",
                "BaseDataRightEnum_0", "sys-ricc-common",
                new Object[0]);
    }

    private static String getHaveRightName(){
        return ResManager.loadKDString("允许新增和修改。",
                "BaseDataRightEnum_1", "sys-ricc-common",
                new Object[0]);
    }

    private static String getHaveSomeRightName(){
        return ResManager.loadKDString("允许修改、不允许新增。",
                "BaseDataRightEnum_2", "sys-ricc-common",
                new Object[0]);
    }

    private static String getNoData(){
        return ResManager.loadKDString("还没有配置基础设置新增及修改，请先去【实施配置中心】->【基础设置】->【参数设置】 进行设置",
                "BaseDataRightEnum_3", "sys-ricc-common",
                new Object[0]);
    }

}
