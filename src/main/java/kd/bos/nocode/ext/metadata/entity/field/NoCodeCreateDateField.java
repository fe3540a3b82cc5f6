/*
 * Date field whose display format includes the time, set at construction.
 */
package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 无代码系统字段：创建日期
 */
public class NoCodeCreateDateField extends NoCodeDateTimeField {

    public NoCodeCreateDateField() {
        setFormatType("yyyy-MM-dd HH:mm:ss");
    }
}
