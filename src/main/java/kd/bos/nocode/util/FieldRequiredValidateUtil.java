/*
 * Blocks save, saveandnew and submit while a required field is empty. doValidate decides each
 * field from three sources: the designer setting from getFieldSettings, the rule map in the page
 * cache and the fields the user may not see from getNoPermFields. It adds one error for each empty
 * required head field and one for each entry row with an empty required field. Each instance is
 * bound to one view and one operation key given at construction.
 */
package kd.bos.nocode.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.IFormView;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.rule.ActionTypeEnum;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/**
 * 必录校验：保存、提交前，检查必填字段（表头与分录各行）是否都有值。
 * <p>
 * A field is required when the form rules made it so (page cache "nocodefieldrequiredmap": "5"
 * required, "6" not), else when its own setting says so (designer property FieldRequired "2" or
 * "3", or MustInput); "3" stays required whatever the rules say. Fields the user may not see in the
 * current status (field permission) are not checked.
 */
public class FieldRequiredValidateUtil {

    private static final String PROJECT = "bos-nocode-rule";

    private final IFormView view;

    /**
     * opKey selects both whether doValidate checks anything and the operation name shown in
     * errors.
     */
    private final String opKey;

    public FieldRequiredValidateUtil(IFormView view, String opKey) {
        this.view = view;
        this.opKey = opKey;
    }

    /** The name of the operation being checked. */
    public String getOpName() {
        switch (opKey) {
            case "save":
                return ResManager.loadKDString("保存", "FieldRequiredValidateUtil_0", PROJECT);
            case "saveandnew":
                return ResManager.loadKDString("保存并新增", "FieldRequiredValidateUtil_1", PROJECT);
            case "submit":
                return ResManager.loadKDString("提交", "FieldRequiredValidateUtil_2", PROJECT);
            default:
                // Any other key is shown as the key itself.
                return opKey;
        }
    }

    /**
     * Checks save, saveandnew and submit; other operations pass. item1 is false when a required
     * field is empty, and item2 then holds one error per empty field (per row in entries).
     */
    public Tuple<Boolean, OperationResult> doValidate(OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(opKey) && !"saveandnew".equals(opKey) && !"submit".equals(opKey)) {
            // Other operations pass with an empty OperationResult, so callers always get a result.
            return new Tuple<>(true, result);
        }
        IDataModel model = view.getModel();
        Map<String, String> fieldSettings = getFieldSettings();
        Map<String, String> ruleRequired = new HashMap<>();
        // With no rule map cached, ruleRequired stays empty and only the designer settings decide.
        String requiredStr = view.getPageCache().get("nocodefieldrequiredmap");
        if (StringUtils.isNotBlank(requiredStr)) {
            ruleRequired = SerializationUtils.fromJsonString(requiredStr, Map.class);
        }
        Set<String> noPermFields = getNoPermFields();

        for (IDataEntityProperty prop : model.getDataEntityType().getAllFields().values()) {
            String key = prop.getName();
            String setting = fieldSettings.get(key);
            // "3" is required in every case. When the rule map has the field, only MustInput's
            // value makes it required. Otherwise only "2" does. Example: a "2" setting with a rule
            // value other than MustInput's is not required.
            boolean required = "3".equals(setting) || (ruleRequired.containsKey(key)
                    ? ActionTypeEnum.MustInput.getValue().equals(ruleRequired.get(key)) : "2".equals(setting));
            // Fields the user may not see are left out even when they are required, so the user is
            // never asked to fill a field they cannot see.
            if (!required || noPermFields.contains(key)) {
                continue;
            }
            // The message falls back to the field key when the field has no display name.
            String name = prop.getDisplayName() == null ? key : prop.getDisplayName().toString();
            // An entry field is checked on every row of its entry, so an entry with no rows gives
            // no error.
            if (prop.getParent() instanceof EntryType) {
                List<DynamicObject> rows = model.getEntryEntity(prop.getParent().getName());
                for (int i = 0; i < rows.size(); i++) {
                    if (isEmpty(prop.getValue(rows.get(i)))) {
                        // The error keeps the zero-based row index i, while the message shows i +
                        // 1. For example, the third row is stored as 2 and shown as 3.
                        result.addErrorInfo(new ValidationErrorInfo(prop.getParent().getName(), null, 0, i, "001", getOpName(),
                                ResManager.loadKDString("第{0}行：“{1}”为必填项。", "FieldRequiredValidateUtil_3", PROJECT, i + 1, name),
                                ErrorLevel.Error));
                    }
                }
            } else if (isEmpty(prop.getValue(model.getDataEntity()))) {
                // Head-field errors carry an empty entity key and row 0.
                result.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, "001", getOpName(),
                        ResManager.loadKDString("“{0}”为必填项。", "FieldRequiredValidateUtil_4", PROJECT, name),
                        ErrorLevel.Error));
            }
        }
        // isSuccess turns false once any error info has been added, so item1 and item2 agree.
        return new Tuple<>(result.isSuccess(), result);
    }

    /** Each field's own required setting by key: "2" or "3" when required, from the saved design. */
    private Map<String, String> getFieldSettings() {
        Map<String, String> settings = new HashMap<>();
        for (Map<String, Object> item : FormMetadataUtils.getEntityItems(view.getEntityId())) {
            Object setting = item.get("FieldRequired");
            // A MustInput flag counts as "2" only when FieldRequired is not set, so an explicit
            // FieldRequired takes precedence.
            if (setting == null && Boolean.TRUE.equals(item.get("MustInput"))) {
                setting = "2";
            }
            // Items with no Key or no setting are left out, and a field missing from this map is
            // not required by its own setting.
            if (item.get("Key") != null && setting != null) {
                settings.put(String.valueOf(item.get("Key")), String.valueOf(setting));
            }
        }
        return settings;
    }

    /** The fields the current user may not see in the view's status. */
    private Set<String> getNoPermFields() {
        // Maps each permission item id to the fields the current user lacks for this form.
        Map<String, Set<String>> fieldPermMap = NoCodePermissionServiceHelper.getNoPermProperties(
                RequestContext.get().getCurrUserId(), view.getFormShowParameter().getFormId());
        OperationStatus status = view.getFormShowParameter().getStatus();
        // ADDNEW uses the input item and EDIT uses the edit item. Any other status uses view.
        FuncPermItemEnum item = status == OperationStatus.ADDNEW ? FuncPermItemEnum.input
                : status == OperationStatus.EDIT ? FuncPermItemEnum.edit : FuncPermItemEnum.view;
        // When the status has no entry, no field is left out.
        return fieldPermMap.getOrDefault(item.getId(), Collections.emptySet());
    }

    private boolean isEmpty(Object value) {
        // An empty collection, such as a multi-value field with nothing selected, counts as empty.
        // Any other value is judged by StringUtils.isBlank.
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return StringUtils.isBlank(value);
    }
}
