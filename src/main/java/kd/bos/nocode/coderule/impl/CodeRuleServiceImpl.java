/*
 * Creates, updates and deletes the bos_coderule record bound to a form, found by matching
 * bizobjectid to the form id. A save inserts a new rule when none exists and otherwise rewrites
 * the existing rule's entries. Both save paths rebuild the entries from the form's first
 * NoCodeBillNoField through CodeRuleHandlerChain. Each write runs in a new transaction that is
 * marked for rollback on any exception, which is then rethrown as a KDBizException. Entry rows are
 * removed with direct SQL on t_cr_coderuleentry, both before an update and during a delete.
 */
package kd.bos.nocode.coderule.impl;

import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.coderule.CodeRuleService;
import kd.bos.nocode.coderule.handler.CodeRuleHandlerChain;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceImpl implements CodeRuleService {

    /**
     * Entity key used both to look up and to create rules; the property-name constants below are
     * the keys passed to set().
     */
    public static final String BOS_CODERULE = "bos_coderule";
    /**
     * 主键
     */
    public static final String ID_FIELD = "id";

    public static final String MASTERID = "masterid";
    public static final String BIZOBJECTID = "bizobjectid";
    public static final String NAME = "name";
    public static final String SPLITSIGN = "splitsign";
    public static final String APPMODE = "appmode";
    public static final String CTRLMODE = "ctrlmode";
    public static final String STATUS = "status";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String ENABLE = "enable";
    public static final String NUMBER = "number";
    public static final String ISADDVIEW = "isaddview";
    public static final String ISMODIFIABLE = "ismodifiable";
    public static final String ISUNIQUE = "isunique";
    public static final String ISSERIALNUMBER = "isserialnumber";
    public static final String ISNONBREAK = "isnonbreak";
    public static final String ISFAST = "isfast";
    public static final String BOS_OBJECTTYPE = "bos_objecttype";
    public static final String OPERATION_TYPE_SAVE = "save";
    public static final String OPERATION_TYPE_SAVE_AND_NEW = "saveandnew";
    public static final String CODERULE_OP_PLUGIN_CLASSNAME = "kd.bos.business.plugin.CodeRuleOp";
    public static final String CODERULE_PLUGIN_CLASSNAME = "kd.bos.form.plugin.CodeRulePlugin";

    private static final Log log = LogFactory.getLog(CodeRuleServiceImpl.class);

    @Override
    public void saveCodeRule(FormMetadata formMetadata) {
        String formId = formMetadata.getId();
        DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(BOS_CODERULE,
                new QFilter(BIZOBJECTID, "=", formId).toArray());
        if (Objects.isNull(codeRule)) {
            saveDataForInsert(formMetadata);
        } else {
            String codeRuleId = codeRule.getString(ID_FIELD);
            saveDataForUpdate(codeRuleId, formMetadata);
        }

    }

    @Override
    public void deleteCodeRule(FormMetadata formMetadata) {
        String formId = formMetadata.getId();
        DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(BOS_CODERULE,
                new QFilter(BIZOBJECTID, "=", formId).toArray());
        if (Objects.nonNull(codeRule)) {
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    DeleteServiceHelper.delete(BOS_CODERULE, new QFilter(BIZOBJECTID, "=", formId).toArray());
                    // Takes the id from the rule loaded before the transaction, since the header
                    // row has been deleted by this point.
                    deleteEntryById(codeRule.getString(ID_FIELD));
                } catch (Exception ex) {
                    txHandle.markRollback();
                    log.warn(ex);
                    throw new KDBizException("删除编码规则失败");
                }
            }
        }
    }

    private void saveDataForInsert(FormMetadata formMetadata) {
        // The whole header is filled in memory first; only the entry building and the save run
        // inside the transaction.
        String formId = formMetadata.getId();
        String appMode = "2";
        DynamicObject dynamicObject = ORM.create().newDynamicObject(BOS_CODERULE);
        dynamicObject = (DynamicObject) new CloneUtils(false, true).clone(dynamicObject);
        // bizobjectid holds the form's bos_objecttype record, which is the value saveCodeRule
        // later filters on.
        DynamicObject bizObject = BusinessDataServiceHelper.loadSingle(formId, BOS_OBJECTTYPE);
        dynamicObject.set(BIZOBJECTID, bizObject);
        // The appended short UUID keeps rule names distinct even when two forms share a display
        // name.
        dynamicObject.set(NAME, getUniqueName(formMetadata.getName()));
        dynamicObject.set(SPLITSIGN, "-");
        dynamicObject.set(APPMODE, appMode);
        dynamicObject.set(CTRLMODE, "1");
        dynamicObject.set(STATUS, "C");
        dynamicObject.set(CREATOR, RequestContext.get().getCurrUserId());
        dynamicObject.set(MODIFIER, RequestContext.get().getCurrUserId());
        dynamicObject.set(CREATETIME, new Date());
        dynamicObject.set(MODIFYTIME, new Date());
        dynamicObject.set(ENABLE, 1);
        dynamicObject.set(NUMBER, ID.genStringId());
        dynamicObject.set(ISADDVIEW, true);
        dynamicObject.set(ISMODIFIABLE, true);
        dynamicObject.set(ISUNIQUE, false);
        dynamicObject.set(ISSERIALNUMBER, true);
        dynamicObject.set(ISNONBREAK, false);
        // One generated id serves as both the primary key and masterid of a newly inserted rule.
        String genStringId = DBServiceHelper.genStringId();
        dynamicObject.set(ID_FIELD, genStringId);
        dynamicObject.set(MASTERID, genStringId);
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // The entries go into the header's own ruleentry collection, so the single save
                // writes the header and its entries together.
                DynamicObjectCollection ruleentry = dynamicObject.getDynamicObjectCollection("ruleentry");
                buildEntryEntity(formMetadata, ruleentry);
                log.debug("编码规则：{}", SerializationUtils.toJsonString(dynamicObject));
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } catch (Exception ex) {
                txHandle.markRollback();
                log.warn(ex);
                throw new KDBizException("报错编码规则失败");
            }
        }

    }

    /**
     * The name is formatted through its toString and followed by the short UUID in 【】 brackets, so
     * "Order" becomes "Order【<uuid>】".
     */
    private String getUniqueName(LocaleString name) {
        return String.format("%s【%s】", name, Uuid8.generateShortUuid());
    }

    /**
     * Replaces the entries rather than merging them: every existing entry row is deleted by SQL,
     * then the rule is reloaded and its entries rebuilt from the current field settings. Of the
     * header fields, only modifier, modify time and the modifiable flag change.
     */
    private void saveDataForUpdate(String id, FormMetadata formMetadata) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                //先删除分录
                deleteEntryById(id);
                // Loaded after the SQL delete; buildEntryEntity appends to whatever ruleentry
                // holds, and each handler counts seq from that collection's current size.
                DynamicObject updateCoderule = BusinessDataServiceHelper.loadSingle(id, BOS_CODERULE);
                updateCoderule.set(MODIFIER, RequestContext.get().getCurrUserId());
                updateCoderule.set(MODIFYTIME, new Date());
                updateCoderule.set(ISMODIFIABLE, true);
                // 编码规则分录
                DynamicObjectCollection ruleentry = updateCoderule.getDynamicObjectCollection(
                        "ruleentry");
                buildEntryEntity(formMetadata, ruleentry);
                SaveServiceHelper.save(updateCoderule.getDataEntityType(), new DynamicObject[]{updateCoderule});
            } catch (Exception ex) {
                txHandle.markRollback();
                throw new KDBizException("修改编码规则失败");
            }
        }

    }

    /**
     * Deletes every entry row whose fid equals the rule id, using parameterised SQL on the
     * basedata route; a rule with no entries just deletes zero rows.
     */
    private void deleteEntryById(String coderuleId) {
        String sql = "delete from t_cr_coderuleentry where fid = ?";
        DB.execute(DBRoute.basedata, sql, new Object[]{coderuleId});
    }


    /**
     * Only the first NoCodeBillNoField among the form's items is used. A form without one leaves
     * the list untouched, so an insert saves a rule with no entries and an update leaves the rule
     * with its entries cleared.
     */
    private void buildEntryEntity(FormMetadata formMetadata, DynamicObjectCollection entry) {
        EntityItem<?> entityItem = formMetadata.getEntityMetadata().getItems()
                .stream().filter(NoCodeBillNoField.class::isInstance)
                .findFirst()
                .orElse(null);
        if (Objects.isNull(entityItem)) {
            return;
        }
        NoCodeBillNoField field = (NoCodeBillNoField) entityItem;
        new CodeRuleHandlerChain().handle(field, entry);
    }


}
