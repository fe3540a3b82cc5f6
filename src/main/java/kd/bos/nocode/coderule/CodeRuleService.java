/*
 * Contract for keeping a form's code-rule record in step with its metadata; create() returns a new
 * CodeRuleServiceImpl on every call.
 */
package kd.bos.nocode.coderule;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.coderule.impl.CodeRuleServiceImpl;

public interface CodeRuleService {

    static CodeRuleService create() {
        return new CodeRuleServiceImpl();
    }

    /**
     * 保存编码规则信息
     *
     * @param formMetadata 单据信息
     */
    void saveCodeRule(FormMetadata formMetadata);

    /**
     * 删除编码规则信息
     *
     * @param formMetadata 单据信息
     */
    void deleteCodeRule(FormMetadata formMetadata);


}
