// Stand-in for the host platform's validation error: an operation error raised by a check on a record
// (which entry, record and row failed is given, not kept: no caller reads it).
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    public ValidationErrorInfo(String entryKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue, title, message);
    }
}
