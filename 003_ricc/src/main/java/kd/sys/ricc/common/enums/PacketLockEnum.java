/*
 * Packet lock flags: "0" for not locked and "1" for locked. Labels come from two private helpers
 * called once during enum initialization, and getName returns those stored strings. No reverse
 * lookup is provided, so callers compare getVal with the stored flag.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum PacketLockEnum {

    NOT_LOCKED(geNotLocked(), "0"),
    IS_LOCKED(geIsLocked(), "1");

    private final String name;
    private final String val;

    PacketLockEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    private static String geNotLocked(){
        return ResManager.loadKDString("未锁定",
                "PacketLockEnum_0", "sys-ricc-common",
                new Object[0]);
    }

    private static String geIsLocked(){
        return ResManager.loadKDString("已锁定",
                "PacketLockEnum_1", "sys-ricc-common",
                new Object[0]);
    }

}
