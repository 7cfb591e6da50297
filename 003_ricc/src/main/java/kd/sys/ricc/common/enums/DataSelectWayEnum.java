/*
 * Two ways of choosing data: by filter condition, coded "A", or by manual selection, coded "B".
 * Labels are loaded through ResManager once while the enum class initializes and are then returned
 * unchanged by getName. No method maps a code back to a constant.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据选择方式枚举
 */
public enum DataSelectWayEnum {

    FILTER_SELECT_WAY(getFilterSelectWay(), "A"),
    MANUAL_SELECT_WAY(getManualSelectWay(), "B");

    private final String name;
    private final String val;

    DataSelectWayEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    private static String getFilterSelectWay() {
        return ResManager.loadKDString("过滤条件选择",
                "DataSelectWayEnum_0", "sys-ricc-common",
                new Object[0]);
    }

    private static String getManualSelectWay() {
        return ResManager.loadKDString("手工选择",
                "DataSelectWayEnum_1", "sys-ricc-common",
                new Object[0]);
    }
}
