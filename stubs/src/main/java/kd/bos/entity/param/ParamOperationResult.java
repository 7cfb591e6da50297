// Stand-in of the host platform's API: whether saving parameters succeeded, and why not.
package kd.bos.entity.param;

public class ParamOperationResult {
    private boolean success;
    private String messeage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMesseage() {
        return messeage;
    }

    public void setMesseage(String messeage) {
        this.messeage = messeage;
    }
}
