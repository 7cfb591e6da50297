// Stand-in of the host platform's API: one SQL parameter, bound by its position.
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }

    /**
     * The name and dbType are dropped here; the platform's parameter keeps both.
     */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
