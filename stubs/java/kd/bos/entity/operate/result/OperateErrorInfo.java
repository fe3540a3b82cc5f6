// Stand-in for the host platform's operation error: a message with its level (the stand-in keeps no
// more of it, as no caller reads more).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private final ErrorLevel level;
    private final String message;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, String title, String message) {
        this.level = level;
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
