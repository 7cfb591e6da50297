// Stand-in of the host platform's API: one SQL parameter, bound by its position.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(int dbType, Object value) {
        super(dbType, value);
    }

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
