/*
 * Packet entry statuses: "0" for normal and "1" for invalid, each with a localized label.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum PacketEntryStatusEnum {

    NORMAL(getEntryStatusNormal(), "0"),
    INVALID(getEntryStatusINVALID(), "1");

    private final String name;
    private final String val;

    PacketEntryStatusEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    /**
     * Public, unlike the label helpers in the other enums, so callers can fetch this text
     * directly; each call runs a fresh ResManager lookup, whereas getName returns the string
     * captured when the enum initialized.
     */
    public static String getEntryStatusNormal(){
        return ResManager.loadKDString("正常",
                "PacketEntryStatusEnum_0", "sys-ricc-common",
                new Object[0]);
    }

    public static String getEntryStatusINVALID(){
        return ResManager.loadKDString("作废",
                "PacketEntryStatusEnum_1", "sys-ricc-common",
                new Object[0]);
    }

}
