package kd.bos.nocode.coderule.handler;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;

/**
 * One handler appends one code rule entry row for the part of the bill number it supports.
 */
public interface CodeRuleHandler {

    /**
     * 是否支持该字段
     *
     * @param billNoField 字段
     * @return 支持-true
     */
    boolean support(NoCodeBillNoField billNoField);

    /**
     * 实体列表转换
     *
     * @param billNoField 字段
     * @param entryList   实体列表
     */
    void handle(NoCodeBillNoField billNoField, DynamicObjectCollection entryList);

}
