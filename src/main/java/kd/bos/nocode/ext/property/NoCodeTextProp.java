/*
 * Turns any non-null value into its string form instead of casting, so numbers become text and
 * null stays null.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * 无代码文本字段属性
 */
public class NoCodeTextProp extends TextProp implements NoCodeProp {

    @Override
    public Object formatDefValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
