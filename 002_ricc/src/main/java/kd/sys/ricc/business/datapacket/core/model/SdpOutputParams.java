/*
 * Collects a sub packet plugin's outcome: a success flag that only setSuccess changes, user and
 * developer error text built up by the append overloads, a result map, the export file path and a
 * selection summary. getLogRecordBuilder copies the current error text into a LogRecorder made
 * together with this object.
 */
package kd.sys.ricc.business.datapacket.core.model;

import java.util.HashMap;
import java.util.Map;

import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 子传输包插件的输出参数：是否成功、错误信息（用户信息与开发信息）、导出文件及其它结果
 */
public class SdpOutputParams {

    /**
     * 未设置前为失败，append 不改变该值
     */
    private boolean success = false;

    /**
     * 给用户看的错误信息
     */
    private final StringBuilder error = new StringBuilder();

    /**
     * 给开发人员看的错误信息，含异常堆栈
     */
    private final StringBuilder devError = new StringBuilder();

    private Map<String, Object> param = new HashMap<>(4);

    /**
     * 导出文件的本地全路径
     */
    private String exportFilePath;

    /**
     * 选中数据的摘要
     */
    private String selectedInfo;

    /**
     * Created with this object so its start time is the start of the work; getLogRecordBuilder
     * fills it with the messages held here.
     */
    private final LogRecorder logRecorder = new LogRecorder();

    public boolean isSuccess() {
        return success;
    }

    public SdpOutputParams setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public SdpOutputParams append(String errorMsg) {
        error.append(errorMsg);
        return this;
    }

    /**
     * StringBuilder.append writes null as the text null, here and in the String overload.
     */
    public SdpOutputParams append(Object errorMsg) {
        error.append(errorMsg);
        return this;
    }

    /**
     * 追加错误信息，开发信息不为空时同时记入开发信息（前面带上错误信息）
     */
    public SdpOutputParams append(String errorMsg, String devErrorMsg) {
        error.append(errorMsg);
        if (StringUtils.isNotEmpty(devErrorMsg)) {
            // The user message is repeated in front of the developer detail so that text reads on
            // its own.
            devError.append(errorMsg).append(devErrorMsg);
        }
        return this;
    }

    /**
     * 追加错误信息及异常：异常信息接在错误信息后，异常堆栈记入开发信息
     */
    public SdpOutputParams append(String errorMsg, Throwable e) {
        error.append(errorMsg);
        if (e != null) {
            // An exception without a message adds nothing to the user text, but its detail still
            // goes to the developer text.
            if (e.getMessage() != null) {
                error.append(e.getMessage());
            }
            devError.append(errorMsg).append(CommonUtil.getExceptionDetailInfo(e));
        }
        return this;
    }

    /**
     * Returns the live builder, so appending to it changes later getErrorStr results.
     */
    public StringBuilder getError() {
        return error;
    }

    public StringBuilder getDevError() {
        return devError;
    }

    public String getErrorStr() {
        return error.toString();
    }

    public String getDevErrorStr() {
        return devError.toString();
    }

    public Map<String, Object> getParam() {
        // The map is recreated after setParam(null), so getParam never returns null.
        if (param == null) {
            param = new HashMap<>(4);
        }
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public String getExportFilePath() {
        return exportFilePath;
    }

    public void setExportFilePath(String exportFilePath) {
        this.exportFilePath = exportFilePath;
    }

    public String getSelectedInfo() {
        return selectedInfo;
    }

    public void setSelectedInfo(String selectedInfo) {
        this.selectedInfo = selectedInfo;
    }

    /**
     * 记录结束时间
     */
    public void setEndTime() {
        // getLogRecordBuilder does not call this, so callers set the end time themselves.
        logRecorder.setEndTime(System.currentTimeMillis());
    }

    /**
     * 以日志记录的形式返回当前的错误信息及开发信息
     */
    public LogRecorder getLogRecordBuilder() {
        // Copies are made at each call, so later appends show in the recorder only after this is
        // called again.
        logRecorder.setMessage(new StringBuffer(error));
        logRecorder.setDevMessage(new StringBuffer(devError));
        return logRecorder;
    }
}
