/*
 * Builds the metadata of a new bill as a form layout and an entity, both under the id generated
 * when the instance is created. As a result, the form's id, its root control's id, its entity id
 * and the entity root's id all match. getModelType, createRootAp and createRootEntity are hooks
 * that a subclass overrides to build another kind of form through the same two methods.
 */
package kd.bos.nocode.ext;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.utils.FormMetaUtil;

/**
 * 无代码单据模板：新单据表单（根控件 NoCodeBillFormAp）与其单据实体（NoCodeBillEntity 及标准操作）。
 * 每个模板实例有自己的新 id。
 */
public class NoCodeBillTemplateEx implements INoCodeTemplateEx {

    /** The operations a new bill has: key (also its operation type) and name. */
    private static final String[][] OPERATIONS = {{"save", "保存"}, {"submit", "提交"}, {"unsubmit", "撤销"},
            {"audit", "审核"}, {"unaudit", "反审核"}, {"delete", "删除"}, {"new", "新增"}, {"copy", "复制"},
            {"enable", "启用"}, {"disable", "禁用"}};

    /**
     * Generated once per instance and reused by every call of either method, so build the form and
     * the entity from the same instance to keep them linked.
     */
    protected final String id = FormMetaUtil.genIdUrlFriendly();

    @Override
    public FormMetadata getFormMetadata() {
        FormMetadata form = new FormMetadata();
        FormAp root = createRootAp();
        root.setId(id);
        form.getItems().add(root);
        form.setId(id);
        form.setEntityId(id);
        form.setModelType(getModelType());
        return form;
    }

    @Override
    public EntityMetadata getEntityMetadata() {
        EntityMetadata entity = new EntityMetadata();
        MainEntity root = createRootEntity();
        root.setId(id);
        // Each call gives each of the ten operations a fresh id, so two calls yield operations
        // with different ids.
        for (String[] op : OPERATIONS) {
            Operation operation = new Operation();
            operation.setId(FormMetaUtil.genIdUrlFriendly());
            operation.setKey(op[0]);
            operation.setOperationType(op[0]);
            operation.setName(new LocaleString(op[1]));
            root.getOperations().add(operation);
        }
        entity.getItems().add(root);
        entity.setId(id);
        entity.setModelType(getModelType());
        return entity;
    }

    protected String getModelType() {
        return "BillFormModel";
    }

    protected FormAp createRootAp() {
        return new NoCodeBillFormAp();
    }

    protected MainEntity createRootEntity() {
        return new NoCodeBillEntity();
    }
}
