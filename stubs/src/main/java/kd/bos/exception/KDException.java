// Stand-in of the host platform's API: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        return args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
