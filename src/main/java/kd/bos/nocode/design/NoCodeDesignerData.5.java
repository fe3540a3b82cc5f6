package kd.bos.nocode.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.UrlUtil;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.SelectItem;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.NoCodeWorkflowServiceUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import org.apache.commons.collections4.CollectionUtils;

public class NoCodeDesignerData {

    /**
     * True only if the id is among the processes bound to the entity. Entries with no "id", or an
     * empty one, are ignored.
     */
    private boolean checkProcess(String process, String entityId) {
        List<Map<String, Object>> ret = NoCodeWorkflowServiceUtil.getProcessesByEntityNumber(entityId);
        Set<String> processes = ret.stream().map(m -> m.getOrDefault("id", "").toString()).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        return processes.contains(process);
    }

    /**
     * InputForm takes one of three forms. A dotted path like "x.b[f1]" or "x.b[f1].c[f2]" lists
     * hops: each segment after the first names a reference field key in brackets and the entity id
     * that field must point to. A value containing "$" means this form's own content. Anything
     * else is an entity id loaded directly. On success, target holds the metadata of the last hop.
     */
    private void checkInputForm(NoCodeBizButtonAp ap, AbstractMetadata metadata, Map<String, Object> content) {
        String inputForm = ap.getInputForm();
        Map<String, Object> target = null;
        if (inputForm.contains(".")) {
            String[] split = inputForm.split("\\.");
            if (split.length > 3 || split.length < 2) {
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", "invalid input form"));
                return;
            }
            // Example: "x.b[f1]" splits into two parts, so field1 is "f1" and id2 is "b". The
            // first segment is never read.
            String pace1 = split[1];
            String field1 = pace1.substring(pace1.indexOf('[') + 1, pace1.indexOf(']'));
            String id2 = pace1.substring(0, pace1.indexOf('['));
            Optional<Map<String, Object>> f1 = getRefEntityItem(content, field1);
            // The reference field must still exist in the current content and still point at id2.
            // Otherwise the path is reported as changed.
            if (!f1.isPresent() || !f1.get().getOrDefault("BillEntityId", "").equals(id2)) {
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", "关联的表单元数据已发生变更"));
                return;
            }
            Map<String, Object> meta = MetadataDao.loadDesignerMetadata(id2);
            target = meta;
            if (split.length == 3) {
                String pace2 = split[2];
                String field2 = pace2.substring(pace2.indexOf('[') + 1, pace2.indexOf(']'));
                String id3 = pace2.substring(0, pace2.indexOf('['));
                if (meta == null) {
                    metadata.addError(getErrorInfo(ap.getId(), "InputForm", "关联的表单元数据已发生变更"));
                    return;
                }
                Optional<Map<String, Object>> f2 = getRefEntityItem(meta, field2);
                Map<String, Object> meta3 = MetadataDao.loadDesignerMetadata(id3);
                target = meta3;
                if (!f2.isPresent() || !f2.get().getOrDefault("BillEntityId", "").equals(id3) || meta3 == null) {
                    metadata.addError(getErrorInfo(ap.getId(), "InputForm", "关联的表单元数据已发生变更"));
                    return;
                }
            }
        } else if (inputForm.contains("$")) {
            target = content;
        } else {
            Map<String, Object> meta = MetadataDao.loadDesignerMetadata(inputForm);
            if (meta == null) {
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", "关联的表单元数据已发生变更"));
                return;
            }
            target = meta;
        }

        String inputContent = ap.getInputContent();
        if (StringUtils.isNotEmpty(inputContent)) {
            try {
                // InputContent is a JSON object whose "value" array holds objects with a
                // "fieldName". Date-range halves carry a "_startdate" or "_enddate" suffix, which
                // is stripped so that "d_startdate" and "d_enddate" both count as field "d".
                JSONArray array = JSON.parseObject(inputContent).getJSONArray("value");
                Set<String> fields = array.stream().map(s -> ((JSONObject) s).getString("fieldName")).map(f -> {
                    if (f.endsWith("_enddate")) {
                        return f.replace("_enddate", "");
                    } else if (f.endsWith("_startdate")) {
                        return f.replace("_startdate", "");
                    } else {
                        return f;
                    }
                }).collect(Collectors.toSet());
                List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map) target.get("entitymeta")).get("Items");
                // Every field named in InputContent must still be an item key of the target form.
                // Any parse or cast failure in this block, including missing entitymeta or Items,
                // is reported as an invalid-format error instead.
                Set<String> collect = items.stream().map(m -> m.get("Key").toString()).collect(Collectors.toSet());
                boolean all = collect.containsAll(fields);
                if (!all) {
                    metadata.addError(getErrorInfo(ap.getId(), "InputContent", "录入内容中的一些字段可能被删除,请检查"));
                }
            } catch (Exception e) {
                metadata.addError(getErrorInfo(ap.getId(), "InputContent", "数据格式不合法"));
            }
        }
    }

    /**
     * Returns the first item whose Key equals the given field. It must be a single-valued
     * reference field, with Multi absent or "0", and must not sit inside a NoCodeEntryEntity entry
     * table.
     */
    private static Optional<Map<String, Object>> getRefEntityItem(Map<String, Object> content, String field) {
        Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get("Items");
        Set<Object> tables = items.stream()
                .filter(i -> i.get("_Type_").equals("NoCodeEntryEntity"))
                .map(i -> i.get("Id"))
                .collect(Collectors.toSet());
        Optional<Map<String, Object>> f1 = items.stream()
                .filter(i -> !i.containsKey("ParentId") || !tables.contains(i.get("ParentId")))
                .filter(i -> i.get("_Type_").equals("NoCodeRefBillField") || i.get("_Type_").equals("NoCodeMulRefBillField"))
                .filter(i -> i.getOrDefault("Multi", "0").equals("0"))
                .filter(i -> i.get("Key").equals(field))
                .findFirst();
        return f1;
    }

    /**
     * This applies only when the root is a NoCodeBillFormAp and a bill number setting is present.
     * The prefix must be non-blank and ASCII letters only. The random digit count must be from 4
     * to 10, inclusive.
     */
    private void checkRequiredProperty_BillNoField(AbstractMetadata metadata, NoCodeBillNoField billNoField) {
        FormAp rootAp = ((FormMetadata) metadata).getRootAp();
        if(rootAp instanceof NoCodeBillFormAp){
            String billNoSetting = ((NoCodeBillFormAp)rootAp).getBillNoSetting();
            if (StringUtils.isEmpty(billNoSetting)) {
                return;
            }
            Map<String, Object> billNoSettingMap = (Map<String, Object>) SerializationUtils.fromJsonString(billNoSetting, Map.class);
            SerializationUtils.fromJsonString(billNoSetting, Map.class);
            String billNoPrefix = (String) billNoSettingMap.get("billNoPrefix");
            int billNoRandomNum = (Integer) billNoSettingMap.get("billNoRandomNum");
            // A blank prefix reports only the emptiness error, not the letters-only error as well.
            if (StringUtils.isBlank(billNoPrefix)) {
                metadata.addError(this.getErrorInfo(billNoField.getKey(), "BillNoPrefix", ResManager.loadKDString("编号前缀不能为空", "SysFieldHandler_billNo_Prefix", "BOS_NOCODE")));
            } else if (!billNoPrefix.matches("^[a-zA-Z]+$")) {
                metadata.addError(this.getErrorInfo(billNoField.getKey(), "BillNoPrefix", ResManager.loadKDString("编号前缀只能输入字母", "SysFieldHandler_billNo_Prefix_1", "BOS_NOCODE")));
            }

            if (billNoRandomNum < 4 || billNoRandomNum > 10) {
                metadata.addError(this.getErrorInfo(billNoField.getKey(), "BillNoRandomNum", ResManager.loadKDString("编号随机数不在4到10的范围内", "SysFieldHandler_billNo_RandomNum", "BOS_NOCODE")));
            }
        }
    }

    private void checkRequiredProperty_RefBillField(AbstractMetadata metadata, INoCodeRefBillField refBillField, boolean onlyFixupContent) {

        // When only content is being fixed up, all reference-field checks are skipped.
        if (onlyFixupContent) {
            return;
        }
        this.checkRequiredProperty_RefBillField_BillEntityIdEx(metadata, refBillField);
        this.checkRequiredProperty_RefBillField_PropDisplay(metadata, refBillField);
        this.checkRequiredProperty_RefBillField_DefaultValue(metadata, refBillField);
        this.checkRequiredProperty_RefBillField_DataRange(metadata, refBillField);
    }

    private void checkRequiredProperty_RefBillField_DataRange(AbstractMetadata metadata, INoCodeRefBillField refBillField) {

        if (!(refBillField instanceof NoCodeMulRefBillField)) {
            return;
        }
        NoCodeMulRefBillField mulRefBillField = (NoCodeMulRefBillField) refBillField;
        NoCodeDataRangeField dataRange = mulRefBillField.getDataRange();
        if (Objects.isNull(dataRange) || StringUtils.isEmpty(dataRange.getMin()) || StringUtils.isEmpty(dataRange.getMax())) {
            String errorMsg = ResManager.loadKDString("不能为空", "NoCodeRefBillField_BillEntityId_Is_Null", "nocode_system");
            String fieldId = refBillField.getId();
            // For show type "2", the error is attached to the reference table id instead of the
            // field's own id.
            if ("2".equals(mulRefBillField.getShowType())) {
                fieldId = mulRefBillField.getRefTableId();
            }
            metadata.addError(this.getErrorInfo(fieldId, "DataRange", errorMsg));
        }
    }

    private void checkRequiredProperty_RefBillField_BillEntityIdEx(AbstractMetadata metadata, INoCodeRefBillField refBillField) {

        String fieldId = refBillField.getId();
        // Either id being null gives the same single error on BillEntityIdEx.
        if (Objects.isNull(refBillField.getBillEntityId()) || Objects.isNull(refBillField.getBillEntityIdEx())) {
            String errorMsg = ResManager.loadKDString("不能为空", "NoCodeRefBillField_BillEntityId_Is_Null", "nocode_system");
            metadata.addError(this.getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
        } else {
            String refid = refBillField.getBillEntityId();
            if (refBillField instanceof NoCodeMulRefBillField) {
                NoCodeMulRefBillField mulRefBillField = (NoCodeMulRefBillField) refBillField;
                // For show type "2", the check stops once both ids are present. The referenced
                // entity's existence and view permission are not checked.
                if ("2".equals(mulRefBillField.getShowType())) {
                    return;
                }
            }
            // The id is resolved to the real bill entity id first, so the existence read and the
            // permission check both use the resolved id.
            refid = NcEntityTypeUtil.getRealBillEntityId(refid);
            AbstractMetadata refMeta = MetadataDao.readMeta(refid, MetaCategory.Entity);
            if (refMeta == null) {
                String errorMsg = ResManager.loadKDString("已被删除", "NoCodeRefBillField_BillEntityId_Is_InValid", "nocode_system");
                metadata.addError(this.getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
                return;
            }
            boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.view, refid);
            if (!check) {
                String errorMsg = ResManager.loadKDString("权限不足", "NoCodeRefBillField_BillEntityId_Is_UnPermited", "nocode_system");
                metadata.addError(this.getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
            }
        }
    }

    private void checkRequiredProperty_SelectedItemField(AbstractMetadata metadata, NoCodeSelectItemField selectItemField) {

        this.checkRequiredProperty_SelectedItemField_DefaultValue(metadata, selectItemField);
        this.checkRequiredProperty_SelectedItemField_DataRange(metadata, selectItemField);
    }

    private void checkRequiredProperty_SelectedItemField_DataRange(AbstractMetadata metadata, NoCodeSelectItemField selectItemField) {

        NoCodeDataRangeField dataRange = selectItemField.getDataRange();
        if (Objects.isNull(dataRange) || StringUtils.isEmpty(dataRange.getMin()) || StringUtils.isEmpty(dataRange.getMax())) {
            String errorMsg = ResManager.loadKDString("不能为空", "NoCodeRefBillField_BillEntityId_Is_Null", "nocode_system");
            metadata.addError(this.getErrorInfo(selectItemField.getId(), "DataRange", errorMsg));
        }
    }

    /**
     * Unlike the other checks, this error is keyed by field key rather than id. The field key also
     * stands in for the name when none is set.
     */
    private void checkRequiredProperty_SelectedItemField_CustomContent(AbstractMetadata metadata, NoCodeSelectItemField selectItemField) {

        String fieldKey = selectItemField.getKey();
        String name = selectItemField.getName() == null ? fieldKey : selectItemField.getName().getLocaleValue();
        List<SelectItem> customContent = selectItemField.getCustomContent().getOps();
        if (CollectionUtils.isEmpty(customContent)) {
            String errorMsg = String.format(ResManager.loadKDString("“%s”中的属性“自定义选项”不能为空", "NoCodeSelectItemField_CustomContent_Is_Empty", "nocode_system"), name);
            metadata.addError(this.getErrorInfo(fieldKey, "CustomContent", errorMsg));
        }
    }

    private void checkRequiredProperty_SelectedItemField_DefaultValue(AbstractMetadata metadata, NoCodeSelectItemField selectItemField) {

        String fieldId = selectItemField.getId();
        String noCodeDefValue = selectItemField.getNoCodeDefValue();
        int multi = selectItemField.getSelectItemType();
        // The count is checked only for multi-select fields (type not 0) whose default is a fixed
        // value (valueType 0). For example, a value of "a,b,c" counts 3 and must lie within min
        // and max, both inclusive.
        if (StringUtils.isBlank(noCodeDefValue) || multi == 0) {
            return;
        }
        Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.fromJsonString(noCodeDefValue, Map.class);
        Integer valueType = (Integer) valueMap.get("valueType");
        if (Objects.isNull(valueType) || valueType != 0) {
            return;
        }
        String value = (String) valueMap.get("value");
        if (StringUtils.isBlank(value)) {
            return;
        }
        int minCount = Integer.parseInt(selectItemField.getDataRange().getMin());
        int maxCount = Integer.parseInt(selectItemField.getDataRange().getMax());
        int count = value.split(",").length;
        if (count < minCount || count > maxCount) {
            String errorMsg = String.format(ResManager.loadKDString("选择数量不能小于%1$s，不能大于%2$s", "NoCodeRefBillField_DISPLAY_PROP_IS_EMPTY", "nocode_system"), minCount, maxCount);
            metadata.addError(this.getErrorInfo(fieldId, "NoCodeDefValue", errorMsg));
        }
    }

    /**
     * Every error built here has type "error" and level 2.
     */
    private ErrorInfo getErrorInfo(String itemId, String propertyName, String errorMsg) {

        ErrorInfo info = new ErrorInfo();
        info.setItemId(itemId);
        info.setPropertyName(propertyName);
        info.setType("error");
        info.setLevel(2);
        info.setError(errorMsg);
        return info;
    }

    /**
     * Renumbers Index from 0 in list order. A blank parentId renumbers top-level items and then,
     * for each item that has a parent, that parent's children. For example, three top-level items
     * get 0, 1 and 2. Renumbering the same parent again gives the same result, so repeated calls
     * per child are harmless. Parent ids match ignoring case.
     */
    private void fixupFormMetaItemsIndex(List<Map<String, Object>> items, String parentId) {
        if (StringUtils.isBlank(parentId)) {
            List<Map<String, Object>> tops = items.stream().filter(i -> StringUtils.isBlank((String) i.get("ParentId"))).collect(Collectors.toList());
            int idx = 0;
            for (Map<String, Object> top : tops) {
                top.put("Index", idx++);
            }
            List<Map<String, Object>> hasParents = items.stream().filter(i -> StringUtils.isNotBlank((String) i.get("ParentId"))).collect(Collectors.toList());
            for (Map<String, Object> hasParent : hasParents) {
                String pId = (String) hasParent.get("ParentId");
                this.fixupFormMetaItemsIndex(items, pId);
            }
        } else {
            List<Map<String, Object>> childs = items.stream().filter(i -> parentId.equalsIgnoreCase((String) i.get("ParentId"))).collect(Collectors.toList());
            int idx = 0;
            for (Map<String, Object> child : childs) {
                child.put("Index", idx++);
            }
        }
    }

    /**
     * Stops at the first hyperlink whose URL fails UrlUtil.checkUrl, adds one error of type
     * "formmeta" and returns false. Any later bad links are not reported.
     */
    private boolean checkUrl(FormMetadata metadata) {

        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HyperlinkAp) {
                String url = ((HyperlinkAp) item).getLinkUrl();

                if (!UrlUtil.checkUrl(url)) {

                    ErrorInfo info = new ErrorInfo();
                    info.setItemId(item.getId());
                    info.setPropertyName("LinkUrl");
                    info.setType("formmeta");
                    info.setLevel(2);
                    String name = item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                    info.setError(String.format(ResManager.loadKDString("超链接:%s 的链接地址格式不合法，请重新输入",
                            "DesignerData_78", "bos-designer-plugin"), name));
                    metadata.addError(info);
                    return false;
                }
            }
        }
        return true;
    }

    private void checkFormName(FormMetadata metadata) {
        LocaleString name = metadata.getName();
        if (null == name || StringUtils.isBlank(name.getLocaleValue())) {
            addBuildError(2, "Name", "页面名称不能为空", metadata.getEntityMetadata());
        }
    }

    private void checkInShardingOrIndicesField(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        String mainTableName = "";
        // The main table is the table of the first BillEntity. If there is none, or its table name
        // is empty, no sharding rule applies.
        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entitys) {
            if (entity instanceof BillEntity) {
                mainTableName = entity.getTableName();
                break;
            }
        }
        if (StringUtils.isEmpty(mainTableName)) {
            return;
        }

        // A missing or disabled sharding config for the main table places no restriction on field
        // edits.
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(mainTableName);

        if (config == null || !config.isEnabled()) {
            return;
        }
        // walk up child-table configs to the root config
        while (config instanceof ChildrenTableConfig) {
            config = ((ChildrenTableConfig) config).getParent();
        }

        // This is the union of the root config's sharding fields and its index names. Field items
        // are matched against it by physical field name, not by key.
        Set<String> shardingSet = new HashSet<>(6);
        shardingSet.addAll(Arrays.asList(config.getShardingFields()));
        shardingSet.addAll(config.getOptions().getIndexNameSet());

        Set<String> keySet = new HashSet<>(shardingSet.size());
        // The old metadata is scanned because protection applies to fields that were sharding or
        // index columns before this edit, whatever the new layout contains.
        List<EntityItem<?>> items = oldEntityMetadata.getItems();
        items.forEach((item) -> {
            if (item instanceof Field) {
                String fieldName = ((Field) item).getFieldName();
                if (shardingSet.contains(fieldName)) {
                    keySet.add(item.getKey());
                }
            }
        });
        // Every key that mapped to a sharding or index column in the old metadata must still
        // resolve in the new metadata. The first missing key is reported as deleted or renamed,
        // and checking stops there.
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            Field<?> fieldByKey = entityMetadata.getFieldByKey(key);
            if (fieldByKey == null) {
                addBuildError(2, "FieldKey", ResManager.loadKDString("{0}做为分片属性或分片快速索引，标识不能修改和删除", "DesignerData_56", "bos-designer-plugin", key), entityMetadata);
                return;
            }
        }

        Iterator<String> it1 = keySet.iterator();
        // This second pass looks each protected field up by its old item id. That catches a key
        // renamed on the same item, and a physical field name changed while the key stayed the
        // same. The first failure adds one build error and ends the check.
        while (it1.hasNext()) {
            String key = it1.next();
            Field<?> oldFieldByKey = oldEntityMetadata.getFieldByKey(key);
            String oldId = oldFieldByKey.getId();
            String fieldName = oldFieldByKey.getFieldName();

            EntityItem<?> itemById = entityMetadata.getItemById(oldId);
            String newFieldKey = itemById.getKey();
            if (!key.equals(newFieldKey)) {
                addBuildError(2, "FieldKey", ResManager.loadKDString("{0}做为分片属性或分片快速索引，标识不能修改", "DesignerData_57", "bos-designer-plugin", key), entityMetadata);
                return;
            }
            Field<?> fieldByKey = entityMetadata.getFieldByKey(newFieldKey);
            if (!fieldName.equals(fieldByKey.getFieldName())) {
                addBuildError(2, "FieldKey", ResManager.loadKDString("{0}做为分片属性或分片快速索引，字段名不能修改", "DesignerData_58", "bos-designer-plugin", key), entityMetadata);
                return;
            }
        }

    }

}
