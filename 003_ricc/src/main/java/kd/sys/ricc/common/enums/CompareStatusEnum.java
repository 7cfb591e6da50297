/*
 * Comparison run states coded "A" to "D": not started, in progress, finished and abnormally
 * stopped. Each label comes from a ResManager lookup that runs once when the enum initializes, and
 * it is held in a final field. There is no method mapping a code back to a constant, so callers
 * match getVal results themselves.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 比对状态
 */
public enum CompareStatusEnum {

    NO_START(getNoStart(), "A"),
    BEGINNING(getBeginning(), "B"),
    FINISHED(getFinished(), "C"),
    UNUSUAL_STOP(getUnusualStop(), "D");

    private final String name;
    private final String val;

    CompareStatusEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    private static String getNoStart() {
        return ResManager.loadKDString("未开始",
                "CompareStatusEnums_0", "sys-ricc-common",
                new Object[0]);
    }

    private static String getBeginning() {
        return ResManager.loadKDString("进行中",
                "CompareStatusEnums_1", "sys-ricc-common",
                new Object[0]);
    }

    private static String getFinished() {
        return ResManager.loadKDString("已完成",
                "CompareStatusEnums_2", "sys-ricc-common",
                new Object[0]);
    }

    private static String getUnusualStop() {
        return ResManager.loadKDString("异常中止",
                "CompareStatusEnums_3", "sys-ricc-common",
                new Object[0]);
    }
}
