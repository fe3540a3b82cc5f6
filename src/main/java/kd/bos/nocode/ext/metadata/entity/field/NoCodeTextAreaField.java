/*
 * Text field for long text, with its maximum length set to 2000 at construction.
 */
package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 无代码多行文本字段
 */
public class NoCodeTextAreaField extends NoCodeTextField {

    public NoCodeTextAreaField() {
        setMaxLength(2000);
    }
}
