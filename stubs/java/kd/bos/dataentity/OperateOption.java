// Stand-in for the host platform's operation options; no caller sets any, so it holds none.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
