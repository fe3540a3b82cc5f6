// Stand-in for the host platform's operation message: one line of an operation result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
