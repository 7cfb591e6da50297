/*
 * Lists transfer statuses, each with a localized display name and a stored code; the only constant
 * is the in-progress status, with code "0".
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 传输状态
 */
public enum TransferStatusEnum {

    Excuting(getExcutingName(), "0");

    private final String name;
    private final String val;

    TransferStatusEnum(String name, String val) {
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
     * Called while the enum constant is constructed, so the name is loaded once, when the enum
     * class initializes.
     */
    private static String getExcutingName() {
        return ResManager.loadKDString("传输中", "TransferStatusEnum_0", "sys-ricc-common", new Object[0]);
    }
}
