/*
 * Builds a plain page instead of a bill by overriding the three hooks. The shared id and the ten
 * standard operations still come from the parent's methods.
 */
package kd.bos.nocode.ext;

import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.FormAp;

/**
 * 无代码页面模板：新页面表单（根控件 FormAp）与其实体（MainEntity），不是单据。
 */
public class NoCodePageTemplateEx extends NoCodeBillTemplateEx {

    @Override
    protected String getModelType() {
        return "DynamicFormModel";
    }

    @Override
    protected FormAp createRootAp() {
        return new FormAp();
    }

    @Override
    protected MainEntity createRootEntity() {
        return new MainEntity();
    }
}
