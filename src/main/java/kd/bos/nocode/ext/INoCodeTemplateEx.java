/*
 * Supplies the layout metadata of a new form and its entity metadata, built to share one id.
 */
package kd.bos.nocode.ext;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * 无代码表单模板：一个新表单及其实体，二者同一 id
 */
public interface INoCodeTemplateEx {

    FormMetadata getFormMetadata();

    EntityMetadata getEntityMetadata();
}
