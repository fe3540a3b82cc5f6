package kd.bos.nocode.ext.property;

import kd.bos.entity.property.ComboProp;

/**
 * 无代码选项字段属性：值为选中项的值，多选时以逗号分隔
 */
public class NoCodeComboProp extends ComboProp implements NoCodeProp {
}
