/*
 * Comparison outcomes coded "A", "B" and "C", each holding a localized label loaded once at class
 * initialization. A boolean overload of valueOf maps an equality check straight to a result.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 比对结果枚举
 */
public enum CompareDataResultEnum {

    NO_DIFFERENCE(getNoDifference(), "A"),
    DIFFERENCE(getDifference(), "B"),
    IGNORE(getIgnore(), "C");

    private final String name;
    private final String val;

    CompareDataResultEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    private static String getNoDifference() {
        return ResManager.loadKDString("无差异",
                "CompareDataResultEnums_0", "sys-ricc-common",
                new Object[0]);
    }

    private static String getDifference() {
        return ResManager.loadKDString("有差异",
                "CompareDataResultEnums_1", "sys-ricc-common",
                new Object[0]);
    }

    private static String getIgnore() {
        return ResManager.loadKDString("忽略",
                "CompareDataResultEnums_2", "sys-ricc-common",
                new Object[0]);
    }
    
    /**
     * Overloads the built-in valueOf(String): true gives NO_DIFFERENCE ("A") and false gives
     * DIFFERENCE ("B"); IGNORE ("C") is never produced here and must be chosen directly.
     */
    public static CompareDataResultEnum valueOf(boolean isEquals){
    	if(isEquals){
    		return CompareDataResultEnum.NO_DIFFERENCE;
    	}else{
    		return CompareDataResultEnum.DIFFERENCE;
    	}
    }
}
