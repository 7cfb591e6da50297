/*
 * Log record with two buffers: message for user-facing text and devMessage for developer detail
 * such as exception information. The append methods write to one or both buffers and return this
 * for chaining. The two-argument forms copy errorMsg into devMessage only when there is detail to
 * add, so the developer text keeps its context. entryLogs is only stored and returned here.
 */
package kd.sys.ricc.common.log;

import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

public class LogRecorder extends AbstractLogRecord {

    private static final long serialVersionUID = -6712451834532935337L;

    private StringBuffer message = new StringBuffer();

    private StringBuffer devMessage = new StringBuffer();

    private String entryLogs;

    public String getEntryLogs() {
        return entryLogs;
    }

    public void setEntryLogs(String entryLogs) {
        this.entryLogs = entryLogs;
    }

    @Override
    public LogRecorder append(String errorMsg) {
        message.append(errorMsg);
        return this;
    }

    @Override
    public LogRecorder insert(int start, String str) {
        // Inserts into the user message only. start must lie between 0 and the current length, or
        // StringBuffer throws.
        message.insert(start, str);
        return this;
    }

    @Override
    public LogRecorder append(Object errorMsg) {
        // String.valueOf turns null into the text "null" instead of throwing.
        message.append(String.valueOf(errorMsg));
        return this;
    }

    @Override
    public AbstractLogRecord appendDev(String devErrorMsg) {
        devMessage.append(devErrorMsg);
        return this;
    }

    /**
     * Replaces the buffer with the caller's instance, so later appends on either side show up in
     * both.
     */
    public void setMessage(StringBuffer message) {
        this.message = message;
    }

    /**
     * Appends to the existing text instead of replacing it.
     */
    public void setMessage(String message) {
        this.message.append(message);
    }

    public void setDevMessage(StringBuffer devMessage) {
        this.devMessage = devMessage;
    }

    public void setDevMessage(String devMessage) {
        this.devMessage.append(devMessage);
    }

    /**
     * Returns the live buffer; changes made through it change the record.
     */
    public StringBuffer getMessage() {
        return message;
    }

    public StringBuffer getDevMessage() {
        return devMessage;
    }

    @Override
    public String getMessageStr() {
        return message.toString();
    }

    @Override
    public String getDevMessageStr() {
        return devMessage.toString();
    }

    @Override
    public LogRecorder append(String errorMsg, Throwable e) {
        // errorMsg always goes to the user message. When e is given, its message is added if
        // non-null, and devMessage gets errorMsg plus the detail from CommonUtil. Example:
        // append("Save failed: ", e) where e has the message "timeout" gives "Save failed:
        // timeout" in message.
        this.message.append(errorMsg);
        if (e != null) {
            if (e.getMessage() != null) {
                this.message.append(e.getMessage());
            }

            this.devMessage.append(errorMsg).append(CommonUtil.getExceptionDetailInfo(e));
        }
        return this;
    }

    @Override
    public LogRecorder append(String errorMsg, String devErrorMsg) {
        this.message.append(errorMsg);
        // A null or empty devErrorMsg leaves devMessage untouched.
        if (StringUtils.isNotEmpty(devErrorMsg)) {
            this.devMessage.append(errorMsg).append(devErrorMsg);
        }
        return this;
    }

    /**
     * Counts the user message only, not devMessage.
     */
    public int length() {
        return message.length();
    }
}
