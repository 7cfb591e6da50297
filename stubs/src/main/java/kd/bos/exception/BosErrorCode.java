// Stand-in of the host platform's API: the platform's error codes that the project names.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "%s");
    public static final ErrorCode dataSource = new ErrorCode("bos.dataSource", "%s");

    private BosErrorCode() {
    }
}
