package kd.bos.nocode.ext.property;

import com.alibaba.fastjson.util.TypeUtils;

/**
 * 无代码字段的运行时属性：能把一个取来的值（如另一表单记录的值）转成本字段的值类型
 */
public interface NoCodeProp {

    Class<?> getPropertyType();

    /** The value as this field holds it: blank text gives null, other values are cast to the field's type. */
    default Object formatDefValue(Object value) {
        // Whitespace-only text, such as "  ", also gives null, before any cast is tried.
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            return null;
        }
        Class<?> type = getPropertyType();
        // No cast is made when the type is unknown, is Object, or already matches.
        if (type == null || type == Object.class || type.isInstance(value)) {
            return value;
        }
        return TypeUtils.castToJavaBean(value, type);
    }
}
