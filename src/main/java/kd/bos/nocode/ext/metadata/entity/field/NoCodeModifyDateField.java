/*
 * Date field whose display format includes the time, set at construction.
 */
package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 无代码系统字段：修改日期
 */
public class NoCodeModifyDateField extends NoCodeDateTimeField {

    public NoCodeModifyDateField() {
        setFormatType("yyyy-MM-dd HH:mm:ss");
    }
}
