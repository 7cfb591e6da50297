/*
 * Unchecked business exception that carries an optional code, set only by the three-argument
 * constructor, and a data string that can be attached once after construction.
 */
package kd.sys.ricc.exception;

public class RiccBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    private String code;
    
    private String data;

    public RiccBizException() {
        super();
    }

    public RiccBizException(String message) {
        super(message);
    }

    public RiccBizException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public RiccBizException(String message, Throwable cause) {
        super(message, cause);
    }

    public RiccBizException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Write-once: the first call stores the value, and a later call throws
     * UnsupportedOperationException while data is non-null; storing null leaves it settable again.
     */
    public void setData(String data) {
        if(this.data==null) {
            this.data = data;
        } else {
            throw new UnsupportedOperationException("DATA IS NOT NULL.");
        }
    }
    
    public String getData() {
        return this.data;
    }

    public String getCode() {
        return code;
    }
    

}
