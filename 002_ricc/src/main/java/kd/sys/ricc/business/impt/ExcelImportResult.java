/*
 * Collects the outcome of importing one Excel file and turns it into a report text. Callers set
 * the total and failed counts and append error text. success starts as true and must be cleared to
 * get a failure or partial report, while setError(String) clears it and marks an exception in one
 * call.
 */
package kd.sys.ricc.business.impt;

import kd.bos.dataentity.resource.ResManager;

public class ExcelImportResult {
    private final StringBuilder msg = new StringBuilder();
    private int total;
    private int failed;
    /**
     * Starts true, so a result that is never updated reports full success.
     */
    private boolean success = true;
    private boolean isError = false;
    private String fileName;

    public ExcelImportResult(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * Checks success, then error, then all failed, then partial. A result still marked successful
     * reports total minus failed as successes even if failed is non-zero. Example: total 10,
     * failed 3 and neither flag set gives the partial report with 7 successes and 3 failures.
     */
    public String getReport() {
        String report;
        if (this.isSuccess()) {
            report = String.format(ResManager
                            .loadKDString("【%1$s】：引入成功, 总数：%2$d, 成功：%3$d", "ExcelImportResult_0", "sys-ricc-platform", new Object[0]),
                    fileName, total, (total - failed));
        } else if (this.isError()) {
            report = String.format(ResManager
                            .loadKDString("【%1$s】：引入异常, 错误信息：%n%2$s", "ExcelImportResult_1", "sys-ricc-platform", new Object[0]),
                    fileName, msg);
        } else if (total == failed) {
            report = String.format(ResManager
                            .loadKDString("【%1$s】：引入失败, 总数：%2$d, 失败：%3$d, 错误信息：%n%4$s", "ExcelImportResult_2",
                                    "sys-ricc-platform", new Object[0]), fileName, total, failed,
                    msg);
        } else {
            report = String.format(ResManager
                            .loadKDString("【%1$s】：引入部分成功, 总数：%2$d, 成功：%3$d, 失败：%4$d, 错误信息：%n%5$s", "ExcelImportResult_3",
                                    "sys-ricc-platform", new Object[0]), fileName, total, total - failed,
                    failed, msg);
        }

        return report;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    /**
     * Marks an exceptional failure and appends msg, so getReport prints only the collected text
     * and no counts.
     */
    public ExcelImportResult setError(final String msg) {
        this.setSuccess(false);
        this.setError(true);
        this.msg.append(msg);
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(final int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(final int failed) {
        this.failed = failed;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public ExcelImportResult append(final String msg) {
        this.msg.append(msg);
        return this;
    }

}
