// Stand-in for the host platform's named SQL parameter: its value is bound by position, so the name and
// JDBC type code make no difference.
package kd.bos.dataentity;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
