/*
 * Holds the two cover settings for bill creation: cover nothing, or cover everything.
 */
package kd.sys.ricc.common.constant;

public class BillCreatorCoverConfigConsts {


    /**
     *  不覆盖
     */
    public static final String NO_COVER = "no";

    /**
     * 全部覆盖
     */
    public static final String COVER_ALL = "all";


}
