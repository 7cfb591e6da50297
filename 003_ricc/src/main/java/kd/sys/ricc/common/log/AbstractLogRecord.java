/*
 * Holds the timing and text of one logged operation, for subclasses that gather a user-facing
 * message and a developer message. The start time is taken when the object is created. The end
 * time is either set by the caller or filled in the first time the elapsed time is asked for. The
 * append and insert methods are left to subclasses and return the record so calls can be chained.
 * toString serializes the whole record to JSON.
 */
package kd.sys.ricc.common.log;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.sys.ricc.common.util.TimeCostUtil;

public abstract class AbstractLogRecord implements Serializable {

    protected AbstractLogRecord() {
    }
    private long endTime;

    /**
     * Taken at construction, so the measured time covers everything from object creation onward.
     */
    private long startTime = System.currentTimeMillis();

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getUseTime() {
        // An end time of zero or less counts as unset. It is fixed to now and kept, so later calls
        // and getEndTime report the same end. Example: created at 1000, never given an end time,
        // asked at 4000: endTime becomes 4000 and the cost is computed from 1000 to 4000.
        if (endTime <= 0) {
            endTime = System.currentTimeMillis();
        }
        return TimeCostUtil.getUsedTime(startTime, endTime);
    }

    public abstract String getMessageStr();

    public abstract String getDevMessageStr();

    public abstract AbstractLogRecord append(String errorMsg);

    public abstract AbstractLogRecord append(String errorMsg, String devErrorMsg);

    public abstract AbstractLogRecord append(Object errorMsg);

    public abstract AbstractLogRecord append(String errorMsg, Throwable e);

    public abstract AbstractLogRecord appendDev(String devErrorMsg);

    public abstract AbstractLogRecord insert(int start, String str);

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }
}
