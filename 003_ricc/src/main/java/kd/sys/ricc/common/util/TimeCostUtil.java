/*
 * Formats the time between two millisecond timestamps as a localized string, using hours, minutes,
 * seconds and milliseconds. The largest non-zero unit decides which format is used, so smaller
 * totals leave out the leading units. Whole days are folded into hours. A reversed interval, a
 * non-positive end time or a zero difference all give an empty string.
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * The type Time cost util.
 *
 */
public class TimeCostUtil {

    /**
     * 获取耗时，格式如：%1$d秒%2$d毫秒
     *
     * @param startTime    开始时间时间戳
     * @param completeTime 完成时间时间戳
     * @return 返回耗时字符串
     */
    public static String getUsedTime(long startTime, long completeTime) {

        // An end time before the start, or an end time of zero or less, is treated as unknown and
        // gives an empty string.
        if (startTime > completeTime || completeTime <= 0) {
            return "";
        }

        // The difference is split into days, hours, minutes, seconds and milliseconds using
        // successive remainders; for example, 61,500 ms gives 0 h, 1 min, 1 s and 500 ms.
        long days = (completeTime - startTime) / (1000 * 60 * 60 * 24);
        long hours = ((completeTime - startTime) % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long minutes = (((completeTime - startTime) % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = ((((completeTime - startTime) % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
        long millis = ((((completeTime - startTime) % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) % (1000 * 60)) % 1000;

        String timeCost;
        // Days are added back into hours, so 1 day and 2 hours prints as 26 hours.
        if (hours > 0) {
            timeCost = String.format(ResManager.loadKDString("%1$d小时%2$d分%3$d秒%4$d毫秒", "TimeCostUtil_0", "sys-ricc-common", new Object[0])
                    , days * 24 + hours, minutes, seconds, millis);
        } else if (minutes > 0) {
            timeCost = String.format(ResManager.loadKDString("%1$d分%2$d秒%3$d毫秒", "TimeCostUtil_1", "sys-ricc-common", new Object[0])
                    , minutes, seconds, millis);
        } else if (seconds > 0) {
            timeCost = String.format(ResManager.loadKDString("%1$d秒%2$d毫秒", "TimeCostUtil_2", "sys-ricc-common", new Object[0])
                    , seconds, millis);
        } else if (millis > 0) {
            timeCost = String.format(ResManager.loadKDString("%d毫秒", "TimeCostUtil_3", "sys-ricc-common", new Object[0]), millis);
        } else {
            // A difference of exactly 0 ms also gives an empty string.
            timeCost = "";
        }

        return timeCost;
    }

}
