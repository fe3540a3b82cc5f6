package kd.bos.nocode.ext.property;

import kd.bos.entity.property.DateTimeProp;

/**
 * 无代码日期字段属性
 */
public class NoCodeDateTimeProp extends DateTimeProp implements NoCodeProp {
}
