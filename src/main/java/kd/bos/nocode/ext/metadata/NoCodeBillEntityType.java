package kd.bos.nocode.ext.metadata;

import kd.bos.entity.MainEntityType;

/**
 * 无代码单据的运行时类型
 */
public class NoCodeBillEntityType extends MainEntityType {
}
