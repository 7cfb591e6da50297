// Stand-in of the host platform's API: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
