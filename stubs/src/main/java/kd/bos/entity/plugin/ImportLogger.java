// Stand-in of the host platform's API: the log of an import: how many rows there were and how many failed (a JSON bean).
package kd.bos.entity.plugin;

public class ImportLogger {
    private int total;
    private int failed;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    @Override
    public String toString() {
        return "total=" + total + ", failed=" + failed;
    }
}
