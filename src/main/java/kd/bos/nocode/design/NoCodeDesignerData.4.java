package kd.bos.nocode.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.field.IFieldTypeChangeSupport;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImageUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.container.NoCodeGroupContainerAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeGraphicDisplayFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeRichTextFieldAp;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Save-side helpers for the no-code designer. They patch the raw designer JSON (the "content"
 * maps) and validate parsed metadata. Problems are recorded with addError on the metadata, not
 * thrown, so one save reports every failure at once.
 */
public class NoCodeDesignerData {

    private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);

    private static final SysFieldHandler SYS_FIELD_HANDLER = SysFieldHandler.create();

    /**
     * 补齐权限项，兼容未补齐的场景。
     */
    private void fixupPermItems(Map<String, Object> content) {
        // content must hold an "entitymeta" map with an "Items" list, or this throws.
        Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        // The first entry of entitymeta Items is taken as the main entity. An empty list throws
        // here. The same assumption is made in getCurrentFormId.
        Map<String, Object> item = entityItems.get(0);
        // Items that already have PermissionItems keep them unchanged, even when that list is
        // empty.
        if (!item.containsKey("PermissionItems")) {
            // 强制填充标准权限项
            ArrayList<Map<String, Object>> permissions = new ArrayList<>();
            // Thirteen entries are added with Index "0" to "12" as strings, in insertion order.
            // Keep the indexes consecutive when adding or removing one.
            Map<String, Object> map1 = new HashMap<>();
            map1.put("ItemId", "1JBQ8FS1/MM1");
            map1.put("Index", "0");
            map1.put("_Type_", "PermissionItem");
            permissions.add(map1);

            Map<String, Object> map2 = new HashMap<>();
            map2.put("ItemId", "1G2FW/G3YIL8");
            map2.put("Index", "1");
            map2.put("_Type_", "PermissionItem");
            permissions.add(map2);

            Map<String, Object> map3 = new HashMap<>();
            map3.put("ItemId", "4730fc9e000000ac");
            map3.put("Index", "2");
            map3.put("_Type_", "PermissionItem");
            permissions.add(map3);

            Map<String, Object> map4 = new HashMap<>();
            map4.put("ItemId", "12MM+OWI/D0Y");
            map4.put("Index", "3");
            map4.put("_Type_", "PermissionItem");
            permissions.add(map4);

            Map<String, Object> map5 = new HashMap<>();
            map5.put("ItemId", "1G25ZATTQPQ=");
            map5.put("Index", "4");
            map5.put("_Type_", "PermissionItem");
            permissions.add(map5);

            Map<String, Object> map6 = new HashMap<>();
            map6.put("ItemId", "0AQ3YJ2LET+U");
            map6.put("Index", "5");
            map6.put("_Type_", "PermissionItem");
            permissions.add(map6);

            Map<String, Object> map7 = new HashMap<>();
            map7.put("ItemId", "4715e1f1000000ac");
            map7.put("Index", "6");
            map7.put("_Type_", "PermissionItem");
            permissions.add(map7);

            Map<String, Object> map8 = new HashMap<>();
            map8.put("ItemId", "34INQBN6=C66");
            map8.put("Index", "7");
            map8.put("_Type_", "PermissionItem");
            permissions.add(map8);

            Map<String, Object> map9 = new HashMap<>();
            map9.put("ItemId", "34INREXU/KK9");
            map9.put("Index", "8");
            map9.put("_Type_", "PermissionItem");
            permissions.add(map9);

            Map<String, Object> map10 = new HashMap<>();
            map10.put("ItemId", "34INT71K2CEW");
            map10.put("Index", "9");
            map10.put("_Type_", "PermissionItem");
            permissions.add(map10);

            Map<String, Object> map11 = new HashMap<>();
            map11.put("ItemId", "34INU=A+O6A=");
            map11.put("Index", "10");
            map11.put("_Type_", "PermissionItem");
            permissions.add(map11);

            Map<String, Object> map12 = new HashMap<>();
            map12.put("ItemId", "34IO+CERTMX+");
            map12.put("Index", "11");
            map12.put("_Type_", "PermissionItem");
            permissions.add(map12);

            Map<String, Object> map13 = new HashMap<>();
            map13.put("ItemId", "34IO/M+ROL2N");
            map13.put("Index", "12");
            map13.put("_Type_", "PermissionItem");
            permissions.add(map13);

            item.put("PermissionItems", permissions);
        }
    }

    /**
     * 变更数据库时设置字段类型变更标识
     *
     * @param entityMetadata    实体元数据
     * @param oldentityMetadata 旧的实体元数据
     */
    private void setFieldTypeFlag(EntityMetadata entityMetadata, EntityMetadata oldentityMetadata) {
        List<EntityItem<?>> entityItems = entityMetadata.getItems().stream()
                .filter(Field.class::isInstance).collect(Collectors.toList());

        for (EntityItem<?> entityItem : entityItems) {
            Field<?> field = (Field<?>) entityItem;
            String id = entityItem.getId();
            // A field added in this save has no old item with its id. It is skipped, so its change
            // flags are neither set nor reset here.
            Field<?> oldField = (Field<?>) oldentityMetadata.getItemById(id);
            // 没有旧字段时跳过
            if (Objects.isNull(oldField)) {
                continue;
            }
            // 类型是否改变：0-未改变，1-改变
            String typeFlag = "0";
            // 精度是否改变：0-未改变，1-改变
            String precisionFlag = "0";
            // 是否允许为空是否改变：0-未改变，1-改变
            String isNullFlag = "0";
            // 默认值是否改变：0-未改变，1-改变
            String defaultFlag = "0";
            // Only fields implementing IFieldTypeChangeSupport get compared and flagged. Other
            // field types pass through unmarked.
            if (field instanceof IFieldTypeChangeSupport) {
                boolean isChanged = false;
                if (field.getFieldDBType() != oldField.getFieldDBType()) {
                    typeFlag = "1";
                    isChanged = true;
                }
                // The precision flag is raised only when the length grows or a decimal's precision
                // or scale differs. A shorter length on its own leaves it at "0".
                if (field.getFieldLen() > oldField.getFieldLen() || isDecimalFieldChanged(field, oldField)) {
                    precisionFlag = "1";
                    isChanged = true;
                }
                if (field.isEnableNull() != oldField.isEnableNull()) {
                    isNullFlag = "1";
                    isChanged = true;
                }
                if (field.getDBDefValue() != oldField.getDBDefValue()) {
                    defaultFlag = "1";
                    isChanged = true;
                }
                ((IFieldTypeChangeSupport) field).setFieldTypeChanged(isChanged);
                ((IFieldTypeChangeSupport) field).setModifyFlag(typeFlag + precisionFlag + isNullFlag + defaultFlag);
            }
        }
    }

    /**
     * Returns false unless both sides are DecimalField. A switch into or out of a decimal type can
     * therefore show up only through the type or length checks.
     */
    private boolean isDecimalFieldChanged(Field<?> field, Field<?> oldField) {
        // 两个字段都是DecimalField时才比较精度和小数位
        if (field instanceof DecimalField && oldField instanceof DecimalField) {
            DecimalField decimalField = (DecimalField) field;
            DecimalField oldDecimalField = (DecimalField) oldField;
            return decimalField.getPrecision() != oldDecimalField.getPrecision()
                    || decimalField.getScale() != oldDecimalField.getScale();
        }
        // 任一字段为非DecimalField类型，直接返回false
        return false;
    }

    /**
     * 为附件字段设置动态表名
     */
    private void setUpAttachmentTableName(Map<String, Object> content, Map<String, Object> old) {
        Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        for (Map<String, Object> entityItem : entityItems) {
            if (!entityItem.containsKey("_Type_")
                    || !entityItem.get("_Type_").equals("NoCodeAttachmentUploadField")
            ) {
                continue;
            }
            // The attachment names are synced before the table name is settled, for every
            // attachment field, including fields whose table name already exists.
            updateFieldName(entityItem);
            // A field that arrives without TableName takes the one stored for the same Id in the
            // old content. The field then keeps pointing at its existing table across saves. A
            // TableName already present in the new content always wins.
            if (old != null && !entityItem.containsKey("TableName")) {
                Map<String, Object> oem = (Map<String, Object>) old.get("entitymeta");
                List<Map<String, Object>> oitems = (List<Map<String, Object>>) oem.get("Items");
                for (Map<String, Object> oitem : oitems) {
                    if (oitem.get("Id").equals(entityItem.get("Id")) && oitem.containsKey("TableName")) {
                        entityItem.put("TableName", oitem.get("TableName"));
                        break;
                    }
                }
            }
            // 自动填充表名
            if (!entityItem.containsKey("TableName")) {
                // Reached only when neither the new nor the old content has a table name. The name
                // is then "t_up_" followed by a freshly generated id, so it differs on every call.
                String id = FormMetaUtil.genIdUrlFriendly();
                entityItem.put("TableName", String.format("%s%s", "t_up_", id));
            }

        }
    }

    /**
     * 同步更新bd_attachment表中对应附件的名称
     */
    private static void updateFieldName(Map<String, Object> entityItem) {
        // requiresNew runs the attachment rename in its own transaction. It commits or rolls back
        // apart from the caller's transaction. Any throwable marks it for rollback and is
        // rethrown.
        try (TXHandle tx = TX.requiresNew("setUpAttachmentTableName_updateFileName")) {
            try {
                String uploadDefValue = (String) entityItem.get("UploadDefValue");
                if (StringUtils.isNotBlank(uploadDefValue)) {
                    List<Map<String, Object>> attachments = SerializationUtils.fromJsonStringToList(uploadDefValue, Map.class);
                    // Collectors.toMap throws when two attachments share a uid or when a name is
                    // null. That aborts the rename and rolls back its transaction.
                    Map<String, String> uid2Name = attachments.stream().collect(Collectors.toMap(attachment -> (String) attachment.get("uid"), attachment -> (String) attachment.get("name")));
                    QFilter filter = new QFilter("uid", "in", uid2Name.keySet());
                    String selects = String.join(",", "id", "uid", "name");
                    DynamicObject[] dys = BusinessDataServiceHelper.load("bd_attachment", selects, filter.toArray());
                    // 更新附件名称
                    Arrays.stream(dys).forEach(dyn -> {
                        String uid = dyn.getString("uid");
                        String name = dyn.getString("name");
                        // Only rows whose stored name differs from the default-value name are
                        // changed. All loaded rows are still passed to save.
                        if (!Objects.equals(name, uid2Name.get(uid))) {
                            dyn.set("name", uid2Name.get(uid));
                        }
                    });
                    SaveServiceHelper.save(dys);
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private void updateBillNoFieldSetting(EntityMetadata entityMetadata, FormAp rootAp) {
        if (!(rootAp instanceof NoCodeBillFormAp)) {
            return;
        }
        // Does nothing for non-bill forms, for an empty setting, or when the entity has no bill
        // number field.
        String billNoSetting = ((NoCodeBillFormAp) rootAp).getBillNoSetting();
        if (StringUtils.isEmpty(billNoSetting)) {
            return;
        }
        Map<String, Object> billNoSettingMap = SerializationUtils.fromJsonString(billNoSetting, Map.class);
        NoCodeBillNoField billNoField = SYS_FIELD_HANDLER.getBillNoField(entityMetadata.getItems());
        if (Objects.isNull(billNoField)) {
            return;
        }
        // Preview, prefix, date and time flags and random digit count are copied as given. No
        // range is checked here.
        billNoField.setBillNoPreview((String) billNoSettingMap.get("billNoPreview"));
        String billNoPrefix = (String) billNoSettingMap.get("billNoPrefix");
        // Unboxing to int means a setting without billNoRandomNum throws NullPointerException
        // before any value from it is applied.
        int billNoRandomNum = (Integer) billNoSettingMap.get("billNoRandomNum");
        billNoField.setBillNoPrefix(billNoPrefix);
        billNoField.setBillNoYMD((Boolean) billNoSettingMap.get("billNoYMD"));
        billNoField.setBillNoHMS((Boolean) billNoSettingMap.get("billNoHMS"));
        billNoField.setBillNoRandomNum(billNoRandomNum);
    }


    @SuppressWarnings("unchecked")
    private void checkRequiredProperty(EntityMetadata entityMetadata, AbstractMetadata metadata,
                                       boolean isDraft, Map<String, Object> content, boolean onlyFixupContent) {
        for (EntityItem<?> item : entityMetadata.getItems()) {
            if (item instanceof NoCodeBillEntity) {
                continue;
            }
            // 检查名称
            if (Objects.isNull(item.getName()) || StringUtils.isEmpty(item.getName().getLocaleValue())) {
                // When Name itself is null, the key is used as the message argument so the error
                // still identifies the item.
                String name = item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                String errMsg = ResManager.loadKDString("名称不能为空", "NAME_NOT_EMPTY", "nocode_system",
                        new Object[]{name});
                metadata.addError(getErrorInfo(item.getId(), "Name", errMsg));
            }
            // Drafts get only the name check. The type-specific required checks run only for a
            // non-draft save.
            if (!isDraft && item instanceof INoCodeRefBillField) {
                INoCodeRefBillField refBillField = (INoCodeRefBillField) item;
                checkRequiredProperty_RefBillField(metadata, refBillField, onlyFixupContent);
            }
            if (!isDraft && item instanceof NoCodeAttachmentUploadField) {
                NoCodeAttachmentUploadField uploadField = (NoCodeAttachmentUploadField) item;
                String type = uploadField.getAttachmentFileType();
                if (StringUtils.isEmpty(type)) {
                    String errMsg = ResManager.loadKDString("上传文件类型不能为空", "ATT_FILE_TYPE_NOT_EMPTY", "nocode_system");
                    metadata.addError(getErrorInfo(item.getId(), "AttachmentFileType", errMsg));
                }
            }
            if (!isDraft && item instanceof NoCodeImageUploadField) {
                NoCodeImageUploadField uploadField = (NoCodeImageUploadField) item;
                String type = uploadField.getImageFileType();
                if (StringUtils.isEmpty(type)) {
                    String errMsg = ResManager.loadKDString("上传图片类型不能为空", "ATT_IMAGE_TYPE_NOT_EMPTY", "nocode_system");
                    metadata.addError(getErrorInfo(item.getId(), "ImageFileType", errMsg));
                }
            }
            if (!isDraft && item instanceof NoCodeSelectItemField) {
                NoCodeSelectItemField selectItemField = (NoCodeSelectItemField) item;
                checkRequiredProperty_SelectedItemField(metadata, selectItemField);
            }
        }
        // metadata must be a FormMetadata, or this cast throws. The control checks run even for
        // drafts.
        FormMetadata formMetadata = (FormMetadata) metadata;
        formMetadata.getItems()
                .stream()
                .filter(this::isControl)
                .forEach(e -> checkControlRequiredProperty(metadata, e, content));
    }

    private void checkRequiredProperty_RefBillField_DefaultValue(AbstractMetadata metadata, INoCodeRefBillField refBillField) {
        String fieldId = refBillField.getId();
        // 默认值属性设置了最小和最大-----多选字段
        if (!(refBillField instanceof NoCodeMulRefBillField)) {
            return;
        }
        NoCodeMulRefBillField noCodeMulRefBillField = (NoCodeMulRefBillField) refBillField;
        String noCodeDefValue = noCodeMulRefBillField.getNoCodeDefValue();
        int multi = noCodeMulRefBillField.getMulti();
        // multi of 0 marks a single-select field, so no count range applies.
        if (StringUtils.isBlank(noCodeDefValue) || multi == 0) {
            // 默认值未设置或是单选类型，返回
            return;
        }
        Map<String, Object> valueMap = SerializationUtils.fromJsonString(noCodeDefValue, Map.class);
        Integer valueType = (Integer) valueMap.get("valueType");
        // Only valueType 0 is checked here, because it is the only type whose value is stored
        // literally. Other types produce their value at runtime.
        if (Objects.isNull(valueType) || valueType != 0) {
            // 默认值不是固定值，不校验
            return;
        }
        String value = (String) valueMap.get("value");
        if (StringUtils.isBlank(value)) {
            return;
        }
        // Min and max must be integer strings, or parseInt throws. The count is the number of
        // comma-separated ids. "a,b,c" counts 3, and "a,b," counts 2 because split drops trailing
        // empty parts.
        int minCount = Integer.parseInt(noCodeMulRefBillField.getDataRange().getMin()),
                maxCount = Integer.parseInt(noCodeMulRefBillField.getDataRange().getMax()),
                count = value.split(",").length;
        // The range is inclusive. With min 1 and max 2, "a,b,c" is reported and "a,b" passes.
        if (count >= minCount && count <= maxCount) {
            // 默认值设置和选择数量一致，则属性设置上正常
            return;
        }
        String errorMsg = String.format(ResManager.loadKDString("选择数量不能小于%1$s，不能大于%2$s",
                "NoCodeRefBillField_DISPLAY_PROP_IS_EMPTY", "nocode_system"), minCount, maxCount);
        metadata.addError(getErrorInfo(fieldId, "NoCodeDefValue", errorMsg));

    }

    /**
     * 检查单据字段是否设置了显示内容
     */
    private void checkRequiredProperty_RefBillField_PropDisplay(AbstractMetadata metadata, INoCodeRefBillField refBillField) {
        String fieldId = refBillField.getId();
        String name = refBillField.getName() == null ? "" : refBillField.getName().getLocaleValue();
        String propsDisplay = refBillField.getPropsDisplay();
        if (StringUtils.isBlank(propsDisplay)) {
            // The name only appears in the text if the localized message has a placeholder for it.
            String errorMsg = String.format(ResManager.loadKDString("请选择显示内容",
                    "NoCodeRefBillField_DISPLAY_PROP_IS_EMPTY", "nocode_system"), name);
            metadata.addError(getErrorInfo(fieldId, "PropsDisplay", errorMsg));
        }
    }

    /**
     * Only these four control types get control-level required checks. All other controls are left
     * out of checkControlRequiredProperty.
     */
    private boolean isControl(ControlAp<?> controlAp) {
        return controlAp instanceof NoCodeGroupContainerAp
                || controlAp instanceof NoCodeRichTextFieldAp
                || controlAp instanceof NoCodeGraphicDisplayFieldAp
                || controlAp instanceof NoCodeBizButtonAp;
    }

    /**
     * 检查control必填属性
     */
    private void checkControlRequiredProperty(AbstractMetadata metadata, ControlAp<?> controlAp, Map<String, Object> content) {
        // 检查名称
        if (Objects.isNull(controlAp.getName()) || StringUtils.isEmpty(controlAp.getName().getLocaleValue())) {
            String errMsg = ResManager.loadKDString("名称不能为空", "NAME_NOT_EMPTY", "nocode_system");
            metadata.addError(getErrorInfo(controlAp.getId(), "Name", errMsg));
        }
        // 检查业务按钮
        if (controlAp instanceof NoCodeBizButtonAp) {
            NoCodeBizButtonAp ap = (NoCodeBizButtonAp) controlAp;
            // Operation type "2" opens an input form and "1" runs a process. Any other value skips
            // the button checks entirely.
            if ("2".equals(ap.getOperationType())) {
                // 打开录入表单
                if (StringUtils.isBlank(ap.getInputForm())) {
                    // 录入表单是空
                    String errMsg = ResManager.loadKDString("录入表单记录不能为空",
                            "INPUT_FORM_NOT_EMPTY", "nocode_system");
                    metadata.addError(getErrorInfo(controlAp.getId(), "InputForm", errMsg));
                } else {
                    checkInputForm(ap, metadata, content);
                }
                // 检查触发的流程
                String trigger = ap.getTriggerProcessAfterInput();
                if (StringUtils.isNotEmpty(trigger)) {
                    JSONObject json = JSON.parseObject(trigger);
                    // getBooleanValue reads a missing "enable" as false. A trigger without it is
                    // therefore never checked.
                    boolean enable = json.getBooleanValue("enable");
                    if (enable && json.containsKey("value")) {
                        String value = json.get("value").toString();
                        if (StringUtils.isNotEmpty(value) &&
                                !checkProcess(value, getCurrentFormId(content))) {
                            String errMsg = ResManager.loadKDString("触发的流程已失效",
                                    "TRIGGER_PROCESS_INVALID", "nocode_system");
                            metadata.addError(getErrorInfo(controlAp.getId(), "TriggerProcessAfterInput", errMsg));
                        }
                    }
                }
            } else if ("1".equals(ap.getOperationType())) {
                // 运行触发的流程
                // 检查触发的流程
                if (Objects.isNull(ap.getTriggerProcess())) {
                    // 未配置流程
                    String errMsg = ResManager.loadKDString("触发流程不能为空",
                            "TRIGGER_PROCESS_NOT_EMPTY", "nocode_system");
                    metadata.addError(getErrorInfo(controlAp.getId(), "TriggerProcess", errMsg));
                    // With no process configured, there is nothing to validate further for this
                    // button.
                    return;
                }
                String process = ap.getTriggerProcess();
                if (!checkProcess(process, getCurrentFormId(content))) {
                    String errMsg = ResManager.loadKDString("触发的流程已失效",
                            "TRIGGER_PROCESS_INVALID", "nocode_system");
                    metadata.addError(getErrorInfo(controlAp.getId(), "TriggerProcess", errMsg));
                }
            }
        }
        // 检查默认高度
        if (controlAp instanceof NoCodeGraphicDisplayFieldAp || controlAp instanceof NoCodeRichTextFieldAp) {
            // 获取默认高度
            String defaultHeight = null;
            if (controlAp instanceof NoCodeGraphicDisplayFieldAp) {
                defaultHeight = ((NoCodeGraphicDisplayFieldAp) controlAp).getDefaultHeight();
            } else if (controlAp instanceof NoCodeRichTextFieldAp) {
                defaultHeight = ((NoCodeRichTextFieldAp) controlAp).getDefaultHeight();
            }
            // 判空
            if (StringUtils.isEmpty(defaultHeight)) {
                String errMsg = ResManager.loadKDString("默认高度不能为空",
                        "DEFAULT_HEIGHT_NOT_EMPTY", "nocode_system");
                metadata.addError(getErrorInfo(controlAp.getId(), "DefaultHeight", errMsg));
                // An empty height is reported once. The parse below is skipped so it does not add
                // a second "invalid" error.
                return;
            }
            // 判断值正确
            try {
                // "120" passes. "0", "-5" and "12px" are all reported as invalid. The
                // KDBizException exists only to send non-positive values through the same catch
                // path as unparseable ones.
                int height = Integer.parseInt(defaultHeight);
                if (height <= 0) {
                    throw new KDBizException("默认高度不合法");
                }
            } catch (Exception e) {
                log.warn(e);
                String errMsg = ResManager.loadKDString("默认高度不合法",
                        "DEFAULT_HEIGHT_INVALID", "nocode_system");
                metadata.addError(getErrorInfo(controlAp.getId(), "DefaultHeight", errMsg));
            }
        }
    }

    private String getCurrentFormId(Map<String, Object> content) {
        Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        Map<String, Object> item = entityItems.get(0);
        return item.get("Id").toString();
    }
}
