package kd.bos.nocode.design;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.util.ConfigurationUtil;

/**
 * Designer save helpers for no-code forms. They fill in missing table and column names, link
 * reference tables to their fields, and report key and column-name clashes as build errors.
 */
public class NoCodeDesignerData
{

    private static final String[] NUMBERS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * key 字段不能以数字开头
     */
    protected boolean startWithNumber(String key)
    {
        // Blank keys return false. Otherwise the key is trimmed first, so " 1abc" counts as
        // starting with a digit.
        if (StringUtils.isBlank(key))
        {
            return false;
        }
        return StringUtils.startsWithAny(key.trim(), NUMBERS);
    }

    /**
     * 处理entity
     * 
     * @param metadata
     * @param oldEntityMetadata
     */
    private void fixupEntry(EntityMetadata metadata, EntityMetadata oldEntityMetadata)
    {
        // Table names are fixed for every entity first. Entry entities then get their must-input
        // flag derived from their fields.
        List<Entity<?, ?>> entitys = metadata.getEntitys();
        if (!entitys.isEmpty())
        {
            for (Entity<?, ?> entity : entitys)
            {
                // fix tablename
                genTableName(entity, oldEntityMetadata);
                if (entity instanceof EntryEntity)
                {
                    setEntryMustInput((EntryEntity)entity, metadata);
                }
            }
        }
    }

    private Map<String, String> tableNameMap = new HashMap<>();

    private static String checkNumber = "designer.save.ignorechecknumber";

    /**
     * genTableName calls containsKey on this map, so a null argument makes table-name generation
     * throw.
     */
    public void setTableNameMap(Map<String, String> tableNameMap)
    {
        this.tableNameMap = tableNameMap;
    }

    private static boolean ignoreCheckNumber = false;

    static
    {
        // The flag is read from the system property at class load. The change listener ignores the
        // value it is passed and re-reads the property by name.
        ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(checkNumber));
        ConfigurationUtil.observeChange(checkNumber, (key, newValue) -> {
            ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(checkNumber));
        });
    }

    /**
     * 保存时名称规则校验
     */
    protected void checkFieldKey(AbstractMetadata metadata)
    {
        if (metadata instanceof FormMetadata)
        {
            FormMetadata formMetadata = (FormMetadata)metadata;
            List<ControlAp<?>> controlAps = formMetadata.getItems();
            Set<String> fieldKeys = new HashSet<>();
            for (ControlAp<?> ap : controlAps)
            {
                // Form and list-column controls are not checked for duplicate keys.
                if (ap instanceof FormAp || ap instanceof ListColumnAp)
                {
                    continue;
                }
                String fieldKey = ap.getKey();
                // A duplicate key is reported and skips the "_id" check. An "_id" suffix is only
                // flagged with level 1, and that key is still recorded.
                if (fieldKeys.contains(fieldKey))
                {
                    this.addBuildError(2, "FieldKey",
                        ap.getKey() + ResManager.loadKDString(" 标识重复", "DesignerData_11", "bos-designer-plugin", new Object[0]),
                        formMetadata.getEntityMetadata());
                    continue;
                }
                if (StringUtils.endsWithIgnoreCase(ap.getKey(), "_id"))
                {
                    this.addBuildError(1, "FieldKey",
                        String.format(ResManager.loadKDString("请注意 %s 以特殊字符“_id”结尾", "DesignerData_40",
                            "bos-designer-plugin", new Object[0]), ap.getKey()),
                        formMetadata.getEntityMetadata());
                }
                fieldKeys.add(ap.getKey());
            }
        }
    }

    private void genTableName(Entity<?, ?> entity, EntityMetadata oldEntityMetadata)
    {
        if (entity instanceof NoCodeRefBillTable)
        {
            // Reference tables always have their table name cleared, even one that was set.
            entity.setTableName(null);
            return;
        }

        // A table name already set is kept. After that the order is the old entry with the same
        // id, then tableNameMap, then a new "t_nc_" name, so a saved entity keeps its table across
        // saves.
        if (StringUtils.isNotBlank(entity.getTableName()))
        {
            return;
        }
        String tableName;
        EntryEntity oldEntity = oldEntityMetadata.getEntryById(entity.getId());
        if (oldEntity != null && StringUtils.isNotBlank(oldEntity.getTableName()))
        {
            tableName = oldEntity.getTableName();
        }
        else if (tableNameMap.containsKey(entity.getId()))
        {
            tableName = tableNameMap.get(entity.getId());
        }
        else
        {
            tableName = String.format("%s%s", "t_nc_", FormMetaUtil.genIdUrlFriendly());
        }
        entity.setTableName(tableName);
    }

    private void fixupRefField(FormMetadata formMeta)
    {
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();
        List<EntityItem<?>> items = entityMetadata.getItems();
        // Collectors.toMap throws IllegalStateException when two items or two controls share a
        // key. Both maps are snapshots, so removing from items and controlAps in the loop does not
        // disturb the iteration.
        Map<String, EntityItem<?>> key2Item =
            items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        List<ControlAp<?>> controlAps = formMeta.getItems();
        Map<String, ControlAp<?>> key2Ap =
            controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        for (Map.Entry<String, EntityItem<?>> item : key2Item.entrySet())
        {
            EntityItem<?> value = item.getValue();
            // 引用单据无数据，包括实体和控件
            if (value instanceof NoCodeRefBillTable)
            {
                NoCodeRefBillTable refBillTable = (NoCodeRefBillTable)value;
                // A reference table whose multi-reference field is gone is dropped together with
                // its control, and the same happens to a field whose reference table is gone.
                if (entityMetadata.getItemById(refBillTable.getRefBillId()) == null)
                {
                    items.remove(value);
                    ControlAp<?> ap = key2Ap.get(item.getKey());
                    controlAps.remove(ap);
                }
            }
            // 单据引用字段无数据，包括实体和控件
            if (value instanceof NoCodeMulRefBillField)
            {
                NoCodeMulRefBillField refBillField = (NoCodeMulRefBillField)value;
                if (entityMetadata.getItemById(refBillField.getRefTableId()) == null)
                {
                    items.remove(value);
                    ControlAp<?> ap = key2Ap.get(item.getKey());
                    controlAps.remove(ap);
                }
            }
        }
    }

    private void fixupRefBillType(EntityMetadata entityMetadata, Map<String, String> tableNames)
    {
        List<Entity<?, ?>> entities = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entities)
        {
            // 获取引用表
            if (entity instanceof NoCodeRefBillTable)
            {
                NoCodeRefBillTable refBillTable = (NoCodeRefBillTable)entity;
                // 兜底处理数据缺失的情况
                if (entityMetadata.getItemById(refBillTable.getRefBillId()) == null)
                {
                    continue;
                }
                // The item found by getRefBillId is cast to NoCodeMulRefBillField, so any other
                // item type under that id throws ClassCastException.
                NoCodeMulRefBillField refBillField =
                    (NoCodeMulRefBillField)entityMetadata.getItemById(refBillTable.getRefBillId());
                refBillField.setRefTableKey(refBillTable.getKey());
                // Source form "1" is rewritten to "2" only for inner-to-outer tables.
                if (refBillTable.isInner2Outer() && "1".equals(refBillTable.getSourceForm()))
                {
                    refBillTable.setSourceForm("2");
                }
                refBillTable.setRefBillKey(refBillField.getKey());
                refBillTable.setAppId(entityMetadata.getBizappId());
                // Without table names the field and table keys are still linked, but no bill
                // entity id is set.
                if (tableNames == null || tableNames.isEmpty())
                {
                    continue;
                }
                // 字段未设置单据实体时同时设置字段和引用表，否则只设置引用表
                String tableName = tableNames.get(refBillTable.getId());
                if (StringUtils.isBlank(tableName))
                {
                    continue;
                }
                if (StringUtils.isBlank(refBillField.getBillEntityId()))
                {
                    // The form id is the table name with every "t_nc_" removed, which matches
                    // names built by genTableName: "t_nc_ABC" gives "ABC". Field and table share
                    // this id only when the field had none, and an id already on the field is
                    // copied onto the table instead.
                    String formId = tableName.replace("t_nc_", "");
                    refBillField.setBillEntityId(formId);
                    refBillField.setBillEntityIdEx(formId);
                    refBillTable.setBillEntityIdEx(formId);
                }
                else
                {
                    refBillTable.setBillEntityIdEx(refBillField.getBillEntityId());
                }
                // The field's display properties are filled from the table only when the field has
                // none.
                if (StringUtils.isBlank(refBillField.getPropsDisplay()))
                {
                    refBillField.setPropsDisplay(refBillTable.getPropsDisplay());
                }
            }
        }
    }

    private void setEntryMustInput(EntryEntity entity, EntityMetadata entityMetadata)
    {
        // Only Field items whose parent id equals the entry id, ignoring case, count. The flag is
        // recomputed on each call, so it turns off again once no such field is must-input.
        boolean hasMustInputField = entityMetadata.getItems().stream().anyMatch(f -> entity.getId().equalsIgnoreCase(f.getParentId())
            && f instanceof Field && ((Field)f).isMustInput());
        entity.setEntryMustInput(hasMustInputField);

    }

    private void genFieldName(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata)
    {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> field : entityList)
        {
            if (!(field instanceof Field))
            {
                continue;
            }

            // Date range fields store their columns as start and end names, so they get separate
            // handling and are not given a plain field name.
            if (field instanceof DateRangeField)
            {
                DateRangeField drField = (DateRangeField)field;
                genFieldNameToDateRangeField(drField, oldEntityMetadata);
                continue;
            }

            if (StringUtils.isBlank(((Field)field).getFieldName()))
            {
                // The name is reused from the old field with the same key so the column stays
                // stable. Otherwise a new "f"-prefixed id is generated.
                Field<?> oldField = oldEntityMetadata.getFieldByKey(field.getKey());
                String fieldName;
                if (oldField != null && StringUtils.isNotBlank(oldField.getFieldName()))
                {
                    fieldName = oldField.getFieldName();
                }
                else
                {
                    fieldName = String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
                }
                ((Field)field).setFieldName(fieldName);
            }
        }
    }

    private void genFieldNameToDateRangeField(DateRangeField dateRangeField, EntityMetadata oldEntityMetadata)
    {
        // Start and end names are resolved independently, and an old name is reused only when the
        // old field is also a date range field.
        Field<?> oldField = oldEntityMetadata.getFieldByKey(dateRangeField.getKey());
        if (StringUtils.isBlank(dateRangeField.getStartDateFieldName()))
        {
            String fieldNameStart = "";
            if (oldField instanceof DateRangeField)
            {
                DateRangeField oldDateRangeField = (DateRangeField)oldField;
                if (StringUtils.isNotBlank(oldDateRangeField.getStartDateFieldName()))
                {
                    fieldNameStart = oldDateRangeField.getStartDateFieldName();
                }
            }
            if (StringUtils.isBlank(fieldNameStart))
            {
                fieldNameStart = String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
            }
            dateRangeField.setStartDateFieldName(fieldNameStart);
        }
        if (StringUtils.isBlank(dateRangeField.getEndDateFieldName()))
        {
            String fieldNameEnd = "";
            if (oldField instanceof DateRangeField)
            {
                DateRangeField oldDateRangeField = (DateRangeField)oldField;
                if (StringUtils.isNotBlank(oldDateRangeField.getEndDateFieldName()))
                {
                    fieldNameEnd = oldDateRangeField.getEndDateFieldName();
                }
            }
            if (StringUtils.isBlank(fieldNameEnd))
            {
                fieldNameEnd = String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
            }
            dateRangeField.setEndDateFieldName(fieldNameEnd);
        }
    }

    /**
     * 未设置路由且根实体无表名时不检查重复字段名
     * 
     * @param entityMetadata
     */
    private void checkRepeatFieldName(EntityMetadata entityMetadata)
    {
        // With no route key and no root table name the check is skipped entirely.
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
            && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName()))
        {
            return;
        }
        for (Entity<?, ?> entity : entityMetadata.getEntitys())
        {
            // Reference tables are skipped because genTableName gives them no table.
            if (entity instanceof NoCodeRefBillTable)
            {
                continue;
            }
            Map<String, Object> map = new HashMap<>(16);
            for (EntityItem<?> item : entity.getItems())
            {
                if (item instanceof Field)
                {
                    String key = ((Field)item).getFieldName();
                    // 若已存在key相同的字段
                    if (StringUtils.isNotBlank(key) && map.containsKey(key))
                    {
                        Field<?> field = (Field<?>)map.get(key);
                        addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>)item, field);
                        // The break ends the scan of this entity, so only the first duplicate per
                        // entity is reported. The next entity starts with a fresh map, so the same
                        // name in two entities is allowed.
                        break;
                    }
                    // Range start and end names and geo sub-names share one namespace with plain
                    // field names. A range field whose start name equals another field's name is
                    // therefore reported.
                    map.put(key, item);

                    // 若是日期字段，再检查开始，结束字段
                    if (item instanceof DateRangeField)
                    {
                        DateRangeField rangeField = (DateRangeField)item;
                        String startName = rangeField.getStartDateFieldName();
                        String endName = rangeField.getEndDateFieldName();

                        // 若开始字段已存在key相同的字段
                        if (StringUtils.isNotBlank(startName) && map.containsKey(startName))
                        {
                            Field<?> field = (Field<?>)map.get(startName);
                            String rangeTip = getRepeatFieldMessage(startName, (Field)rangeField, true);
                            String existFieldTip = getRepeatFieldMessage(startName, field, false);
                            /* 重复的字段名：（{0}）“{1}”，“{2}” */
                            String errmsg = MessageFormat.format(ResManager.loadKDString("重复的字段名：（{0}）“{1}”，“{2}”",
                                "DesignerData_77", "bos-designer-plugin", new Object[0]), entity.getName().toString(),
                                rangeTip, existFieldTip);
                            addBuildError(2, item.getKey(), errmsg, entityMetadata);
                            break;
                        }
                        map.put(startName, item);

                        // 若结束字段已存在key相同的字段
                        if (StringUtils.isNotBlank(endName) && map.containsKey(endName))
                        {
                            Field<?> field = (Field<?>)map.get(endName);
                            String rangeTip = getRepeatFieldMessage(endName, (Field)rangeField, true);
                            String existFieldTip = getRepeatFieldMessage(endName, field, false);
                            /* 重复的字段名：（{0}）“{1}”，“{2}” */
                            String errmsg = MessageFormat.format(ResManager.loadKDString("重复的字段名：（{0}）“{1}”，“{2}”",
                                "DesignerData_77", "bos-designer-plugin", new Object[0]), entity.getName().toString(),
                                rangeTip, existFieldTip);
                            addBuildError(2, item.getKey(), errmsg, entityMetadata);
                            break;
                        }
                        map.put(endName, item);
                    }

                    // 若是时间字段，再检查开始，结束字段
                    if (item instanceof TimeRangeField)
                    {
                        TimeRangeField rangeField = (TimeRangeField)item;
                        String startName = rangeField.getStartDateFieldName();
                        String endName = rangeField.getEndDateFieldName();

                        // 若开始字段已存在key相同的字段
                        if (StringUtils.isNotBlank(startName) && map.containsKey(startName))
                        {
                            Field<?> field = (Field<?>)map.get(startName);
                            String rangeTip = getRepeatFieldMessage(startName, (Field)rangeField, true);
                            String existFieldTip = getRepeatFieldMessage(startName, field, false);
                            /* 重复的字段名：（{0}）“{1}”，“{2}” */
                            String errmsg = MessageFormat.format(ResManager.loadKDString("重复的字段名：（{0}）“{1}”，“{2}”",
                                "DesignerData_77", "bos-designer-plugin", new Object[0]), entity.getName().toString(),
                                rangeTip, existFieldTip);
                            addBuildError(2, item.getKey(), errmsg, entityMetadata);
                            break;
                        }
                        map.put(startName, item);

                        // 若结束字段已存在key相同的字段
                        if (StringUtils.isNotBlank(endName) && map.containsKey(endName))
                        {
                            Field<?> field = (Field<?>)map.get(endName);
                            String rangeTip = getRepeatFieldMessage(endName, (Field)rangeField, true);
                            String existFieldTip = getRepeatFieldMessage(endName, field, false);
                            /* 重复的字段名：（{0}）“{1}”，“{2}” */
                            String errmsg = MessageFormat.format(ResManager.loadKDString("重复的字段名：（{0}）“{1}”，“{2}”",
                                "DesignerData_77", "bos-designer-plugin", new Object[0]), entity.getName().toString(),
                                rangeTip, existFieldTip);
                            addBuildError(2, item.getKey(), errmsg, entityMetadata);
                            break;
                        }
                        map.put(endName, item);
                    }

                    // 若是代表位置字段，再检查经度、纬度、详细地址字段
                    if (item instanceof GeoPointField)
                    {
                        GeoPointField geoPointField = (GeoPointField)item;
                        String fieldKey = geoPointField.getLongitudeFieldName();
                        if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey))
                        {
                            addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey, "经度字段名", map);
                            break;
                        }
                        map.put(fieldKey, item);

                        fieldKey = geoPointField.getLatitudeFieldName();
                        if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey))
                        {
                            addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey, "纬度字段名", map);
                            break;
                        }
                        map.put(fieldKey, item);

                        fieldKey = geoPointField.getAddressFieldName();
                        if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey))
                        {
                            addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey, "详细地址字段名", map);
                            break;
                        }
                        map.put(fieldKey, item);
                    }

                }
            }
        }
    }

    /**
     * 提示信息：重复的字段名：（实体名称）字段名(字段名标识)，已存在字段名(已存在字段名标识)
     * 
     * @param entityMetadata 实体元数据
     * @param entity 所属实体
     * @param item 新字段
     * @param existField 已存在字段
     */
    private void addRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, Field<?> item,
        Field<?> existField)
    {
        String msg = String.format(
            ResManager.loadKDString("重复的字段名：（%s）%s(%s)，%s(%s)", "DesignerData_67", "bos-designer-plugin", new Object[0]),
            entity.getName().toString(), item.getName().toString(), item.getKey(), existField.getName().toString(),
            existField.getKey());
        addBuildError(2, item.getKey(), msg, entityMetadata);
    }

    /**
     * 若是代表位置字段
     * 提示信息：重复的字段名：（实体名称）字段名.(经度/纬度/详细地址)字段名(字段名标识)，已存在字段名(已存在字段名标识)
     * 
     * @param entityMetadata 实体元数据
     * @param entity 所属实体
     * @param item 新字段
     * @param fieldKey 新字段的字段key
     * @param fieldName 新字段的子字段名称
     * @param map 已存在字段
     */
    private void addGeoRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, EntityItem<?> item,
        String fieldKey, String fieldName, Map<String, Object> map)
    {
        Field<?> existField = (Field<?>)map.get(fieldKey);
        String existFieldName = existField.getName().toString();
        String f = "%s.%s";
        // The existing field gets a sub-name suffix only when it is a geo field and the clash is
        // on a different sub-name. Example: a new latitude name that equals an existing geo
        // field's longitude name shows "name.经度字段名". A later matching branch overrides an earlier
        // one.
        if (existField instanceof GeoPointField)
        {
            GeoPointField geoPointField = (GeoPointField)existField;
            if (fieldKey.equals(geoPointField.getLongitudeFieldName()) && !("经度字段名".equals(fieldName)))
            {
                existFieldName = String.format(f, geoPointField.getName(), "经度字段名");
            }
            if (fieldKey.equals(geoPointField.getLatitudeFieldName()) && !("纬度字段名".equals(fieldName)))
            {
                existFieldName = String.format(f, geoPointField.getName(), "纬度字段名");
            }
            if (fieldKey.equals(geoPointField.getAddressFieldName()) && !("详细地址字段名".equals(fieldName)))
            {
                existFieldName = String.format(f, geoPointField.getName(), "详细地址字段名");
            }
        }
        String errorMsg = String.format(
            ResManager.loadKDString("重复的字段名：（%s）%s(%s)，%s(%s)", "DesignerData_67", "bos-designer-plugin", new Object[0]),
            entity.getName().toString(), String.format(f, item.getName().toString(), fieldName), item.getKey(),
            existFieldName, existField.getKey());
        addBuildError(2, item.getKey(), errorMsg, entityMetadata);
    }

    /**
     * 获取重复字段名提示文案
     */
    private String getRepeatFieldMessage(String existKey, Field<?> field, boolean startField)
    {
        // 若是日期字段
        String repeatTip = null;
        if (field instanceof DateRangeField)
        {
            DateRangeField dateRangeField = (DateRangeField)field;
            String startDateFieldKey = dateRangeField.getStartDateFieldName();
            String endDateFieldKey = dateRangeField.getEndDateFieldName();
            boolean fieldSame = StringUtils.containsIgnoreCase(startDateFieldKey, endDateFieldKey);
            // The start label is used when start and end names coincide and the caller asks for
            // the start, or when the start name equals the clashing name. Otherwise the end label
            // is used.
            if (fieldSame && startField || (!fieldSame && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey)))
            {
                repeatTip = String.format("%s.%s（%s）", dateRangeField.getName(), "开始日期字段",
                    dateRangeField.getStartDateFieldKey());
            }
            else
            {
                repeatTip = String.format("%s.%s（%s）", dateRangeField.getName(), "结束日期字段",
                    dateRangeField.getEndDateFieldKey());
            }
        }
        // 若是时间字段
        else if (field instanceof TimeRangeField)
        {
            TimeRangeField timeRangeField = (TimeRangeField)field;
            String startDateFieldKey = timeRangeField.getStartDateFieldName();
            String endDateFieldKey = timeRangeField.getEndDateFieldName();
            boolean fieldSame = StringUtils.containsIgnoreCase(startDateFieldKey, endDateFieldKey);
            if (fieldSame && startField || (!fieldSame && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey)))
            {
                repeatTip = String.format("%s.%s（%s）", timeRangeField.getName(), "开始字段名",
                    timeRangeField.getStartDateFieldKey());
            }
            else
            {
                repeatTip = String.format("%s.%s（%s）", timeRangeField.getName(), "结束字段名",
                    timeRangeField.getEndDateFieldKey());
            }
        }
        // 若是其他字段
        else
        {
            repeatTip = String.format("%s（%s）", field.getName().getLocaleValue(), field.getFieldName());
        }
        return repeatTip;
    }

    private void checkDecimalScale(DecimalField field, EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata)
    {
        // Scale must be strictly below precision. Example: precision 10 with scale 10 is rejected,
        // while scale 9 passes.
        if (field.getScale() >= field.getPrecision())
        {
            String errorMsg = "小数位数大于等于最大长度";
            entityMetadata.addError(getErrorInfo(field.getId(), "Scale", errorMsg));
        }
        Field<?> oldField = oldEntityMetadata.getFieldByKey(field.getKey());
        // A new field, or one that was not a decimal before, has no old scale to compare.
        if (!(oldField instanceof DecimalField))
        {
            return;
        }
        int oldScale = oldField instanceof AmountField ? ((AmountField)oldField).getScaleByPrecisionType()
            : ((DecimalField)oldField).getScale();
        int newScale = field instanceof AmountField ? ((AmountField)field).getScaleByPrecisionType() : field.getScale();
    }
}
