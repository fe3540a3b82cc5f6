/*
 * Reconciles the system fields (creator, modifier, create date, modify date and bill number) of a
 * submitted entity metadata with the stored version, driven by the sysSetting JSON on a
 * NoCodeBillFormAp root. handleSysFields first sets aside the items whose parent id is three
 * characters long and checks the remaining items for duplicate system fields. For each enabled
 * feature it reuses the old field or creates a new one when the field is absent, and copies the
 * old field name onto it when it is present. For a disabled feature it removes the fields but puts
 * back any that the old version still holds. The set-aside items are then appended again and the
 * index is rebuilt, all by editing the lists that getItems() returns.
 */
package kd.bos.nocode.design;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormAp;
import kd.bos.nocode.ext.constant.ElementCategoryEnum;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeRefBillField;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;

import org.apache.commons.lang3.ClassUtils;

/**
 * 处理系统功能:创建信息、单据编号
 */
public class SysFieldHandler {
    /**
     * Instances are obtained through create(); the handler holds no state.
     */
    private SysFieldHandler() {

    }

    public static SysFieldHandler create() {
        return new SysFieldHandler();
    }

    /**
     * 处理系统功能: 补充必要字段 或 结构不变更，合并已有字段 或 删除
     *
     * @param entityMetadata:新提交的实体meta
     * @param oldEntityMetadata：该实体的当前版本
     * @param rootAp:页面根节点，系统功能设置取自其中
     */
    public void handleSysFields(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, FormAp rootAp) {

        // Only bill form roots carry system settings; for any other root both metadata objects are
        // left untouched.
        if (!(rootAp instanceof NoCodeBillFormAp)) {
            return;
        }
        // A null map or a missing key counts as disabled in enableRecordInfo and enableBillNo.
        String sysSettingStr = ((NoCodeBillFormAp) rootAp).getSysSetting();
        //{"System_CategoryRecordInfo":false,"System_CategoryBillNo":true}
        Map<String, Object> sysSetting = SerializationUtils.fromJsonString(sysSettingStr, Map.class);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        List<EntityItem<?>> oldEntityItems = oldEntityMetadata.getItems();

        // Items with a three-character parent id are collected before the removeIf below, so that
        // the system-field steps see only the remaining items; they are appended back at the end.
        List<EntityItem<?>> entryItems = entityMetadata.getItems().stream().filter(x -> x.getParentId() != null && x.getParentId().length() == 3).collect(Collectors.toList());
        List<EntityItem<?>> oldEntryItems = oldEntityMetadata.getItems().stream().filter(x -> x.getParentId() != null && x.getParentId().length() == 3).collect(Collectors.toList());

        // This must run after the two filters above, because it discards exactly the items those
        // filters just collected.
        entityItems.removeIf(x -> x.getParentId() != null && x.getParentId().length() == 3);
        oldEntityItems.removeIf(x -> x.getParentId() != null && x.getParentId().length() == 3);

        // Duplicates are rejected before anything is generated, so a submission with, for example,
        // two creator fields fails instead of being merged.
        checkSysFieldUnique(entityItems, entityMetadata.getId());

        //启用创建信息时，补充或合并系统字段
        if (enableRecordInfo(sysSetting)) {
            // Each of the four record-info fields is handled on its own. If absent, it is taken
            // from the old version or created; if present, it inherits the old version's field
            // name.
            if (!existCreatorField(entityItems)) {
                genCreatorField(entityItems, oldEntityItems);
            }else{
                mergeCreatorField(entityItems, oldEntityItems);
            }
            if (!existCreateDateField(entityItems)) {
                genCreateDateField(entityItems, oldEntityItems);
            }else{
                mergeCreateDateField(entityItems, oldEntityItems);
            }
            if (!existModifierField(entityItems)) {
                genModifierField(entityItems, oldEntityItems);
            }else{
                mergeModifierField(entityItems, oldEntityItems);
            }
            if (!existModifyDateField(entityItems)) {
                genModifyDateField(entityItems, oldEntityItems);
            }else{
                mergeModifyDateField(entityItems, oldEntityItems);
            }

        } else {
            //删除系统字段
            entityItems.removeIf(this::isRecordInfoField);

            //没使用但是有就加上。
            if (existCreatorField(oldEntityItems)) {
                // Restoring is keyed only on the old version having a creator field; when it does,
                // every record-info field of the old version is added back, so turning the feature
                // off keeps fields that were already stored.
                entityItems.addAll(getRecordInfoFields(oldEntityItems));
            }
        }


        // The bill number follows the same pattern as the record-info fields: generate or merge
        // when enabled, remove and restore the old one when disabled.
        if (enableBillNo(sysSetting)) {
            if (!existBillNoField(entityItems)) {
                genBillNoField(entityItems, oldEntityItems);
            }else{
                mergeBillNoField(entityItems, oldEntityItems);
            }
        } else {
            //删除系统字段
            entityItems.removeIf(NoCodeBillNoField.class::isInstance);

            //没使用但是有就加上。
            if (existBillNoField(oldEntityItems)) {
                // The existence check above guarantees that this lookup returns a field and not
                // null.
                entityItems.add(getBillNoField(oldEntityItems));
            }
        }

        // The set-aside items go back at the end, after any system fields that were added above.
        entityItems.addAll(entryItems);
        // This is a reference comparison. If both metadata objects return the same list, the
        // set-aside items were already restored by the line above, and adding them again would
        // duplicate them.
        if (entityItems!=oldEntityItems) {
            oldEntityItems.addAll(oldEntryItems);
        }
        // The index is rebuilt because items have been removed, added and reordered.
        entityMetadata.createIndex(true);
    }

    /**
     * Counts the items whose parent id equals the entity id, grouped by exact runtime class, so a
     * subclass is counted apart from its parent class. Two NoCodeCreatorField items under the
     * entity give a count of 2, which throws KDException; items under any other parent are
     * ignored.
     */
    private void checkSysFieldUnique(List<EntityItem<?>> entityItems, String id) {

        Map<Class<?>, Long> countMap = entityItems.stream().filter(x -> id.equals(x.getParentId()))
                .collect(Collectors.groupingBy(Object::getClass, Collectors.counting()));

        if (countMap.getOrDefault(NoCodeCreatorField.class, 0L) > 1 ||
                countMap.getOrDefault(NoCodeModifierField.class, 0L) > 1 ||
                countMap.getOrDefault(NoCodeCreateDateField.class, 0L) > 1 ||
                countMap.getOrDefault(NoCodeModifyDateField.class, 0L) > 1 ||
                countMap.getOrDefault(NoCodeBillNoField.class, 0L) > 1) {
            throw new KDException(new ErrorCode("-1", ResManager.loadKDString("重复添加了系统功能字段"
                    , "SysFieldHandler_sysField_Repeat", "BOS_NOCODE")));
        }
    }

    /**
     * Returns the first bill-number field in list order, or null when there is none.
     */
    public NoCodeBillNoField getBillNoField(List<EntityItem<?>> entityItems) {
        return entityItems.stream().filter(NoCodeBillNoField.class::isInstance)
                .map(NoCodeBillNoField.class::cast).findFirst().orElse(null);
    }

    public List<EntityItem<?>> getRecordInfoFields(List<EntityItem<?>> entityItems) {
        return entityItems.stream().filter(this::isRecordInfoField).collect(Collectors.toList());
    }

    /**
     * The check uses instanceof, so subclasses of the four record-info classes also match.
     */
    public boolean isRecordInfoField(EntityItem<?> item) {
        return item instanceof NoCodeCreatorField
                || item instanceof NoCodeModifierField
                || item instanceof NoCodeCreateDateField
                || item instanceof NoCodeModifyDateField;
    }

    public boolean existCreatorField(List<EntityItem<?>> entityItems) {
        return existField(entityItems, NoCodeCreatorField.class);
    }

    public boolean existModifierField(List<EntityItem<?>> entityItems) {
        return existField(entityItems, NoCodeModifierField.class);
    }

    public boolean existCreateDateField(List<EntityItem<?>> entityItems) {
        return existField(entityItems, NoCodeCreateDateField.class);
    }

    public boolean existModifyDateField(List<EntityItem<?>> entityItems) {
        return existField(entityItems, NoCodeModifyDateField.class);
    }

    public boolean existBillNoField(List<EntityItem<?>> entityItems) {
        return existField(entityItems, NoCodeBillNoField.class);
    }

    /**
     * True when any item is an instance of clazz or of a subclass; an empty list gives false.
     */
    public boolean existField(List<EntityItem<?>> entityItems, Class<?> clazz) {
        return entityItems.stream().anyMatch(clazz::isInstance);
    }

    /**
     * If the old version has a field of this class, that same object is reused unchanged, with its
     * id and key. Otherwise a new field is built with feature version 1, a fresh id, the
     * lowercased class name as key, the given display name, and copying disabled.
     */
    public void genField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems, Class<? extends Field<?>> clazz, String name) {

        Optional<EntityItem<?>> fieldOp = oldEntityItems.stream().filter(clazz::isInstance).findFirst();
        if (fieldOp.isPresent()) {
            entityItems.add(fieldOp.get());
            return;
        }

        try {
            // This needs an accessible no-argument constructor; any reflection failure ends in the
            // catch below as a KDException.
            Field<?> field = clazz.newInstance();
            field.getFeatures().setVer(1);
            field.setId(ID.genStringId());
            // For example, NoCodeCreatorField yields the key "nocodecreatorfield".
            field.setKey(getLowerCaseName(clazz));
            field.setName(new LocaleString(name));
            // Reference-bill fields also get their label hyperlink turned off.
            if (field instanceof NoCodeRefBillField) {
                ((NoCodeRefBillField) field).setLableHyperlink(false);
            }
            field.getFeatures().setCopyable(false);
            entityItems.add(field);
        } catch (Exception e) {
            throw new KDException(new ErrorCode("error", "gen field error"));
        }

    }

    /**
     * 获取名称小写
     */
    public String getLowerCaseName(Class<?> clazz) {
        // ClassUtils.getSimpleName drops the package name; toLowerCase uses the default locale.
        return ClassUtils.getSimpleName(clazz).toLowerCase();
    }


    /**
     * The display name passed here is used only when a new field is created; a field reused from
     * the old version keeps its own name.
     */
    public void genCreatorField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems) {
        genField(entityItems, oldEntityItems, NoCodeCreatorField.class, "创建人");
    }

    public void genModifierField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems) {
        genField(entityItems, oldEntityItems, NoCodeModifierField.class, "修改人");
    }

    public void genCreateDateField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems) {
        genField(entityItems, oldEntityItems, NoCodeCreateDateField.class, "创建日期");
    }

    public void genModifyDateField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems) {
        genField(entityItems, oldEntityItems, NoCodeModifyDateField.class, "修改日期");
    }

    public void genBillNoField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems) {
        genField(entityItems, oldEntityItems, NoCodeBillNoField.class, "编号");
    }

    /**
     * Takes the first field of clazz from each list. Only when both exist does it copy the old
     * field's fieldName onto the new one and disable copying; every other property of the new
     * field is kept. If either field is missing, nothing changes.
     */
    public void mergeField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems, Class<? extends Field<?>> clazz) {


        Optional<EntityItem<?>> fieldOp = entityItems.stream().filter(clazz::isInstance).findFirst();
        Optional<EntityItem<?>> oldFieldOp = oldEntityItems.stream().filter(clazz::isInstance).findFirst();
        fieldOp.ifPresent(field -> {
            oldFieldOp.ifPresent(oldField -> {

                String fieldName = ((Field<?>) oldField).getFieldName();
                ((Field<?>) field).setFieldName(fieldName);
                ((Field<?>) field).getFeatures().setCopyable(false);
            });
        });


    }

    /**
     * The merge wrappers differ only in the field class they pass to mergeField.
     */
    public void mergeCreatorField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems) {
        mergeField(entityItems, oldEntityItems, NoCodeCreatorField.class);
    }

    public void mergeModifierField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems) {
        mergeField(entityItems, oldEntityItems, NoCodeModifierField.class);
    }

    public void mergeCreateDateField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems) {
        mergeField(entityItems, oldEntityItems, NoCodeCreateDateField.class);
    }

    public void mergeModifyDateField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems) {
        mergeField(entityItems, oldEntityItems, NoCodeModifyDateField.class);
    }

    public void mergeBillNoField(List<EntityItem<?>> entityItems, List<EntityItem<?>> oldEntityItems) {
        mergeField(entityItems, oldEntityItems, NoCodeBillNoField.class);
    }

    /**
     * 创建信息字段有值并且为真，返回真
     */
    public boolean enableRecordInfo(Map<String, Object> sysSettingMap) {

        // True only when the map is non-null and the key maps to true; a non-Boolean value makes
        // the cast throw ClassCastException.
        return Objects.nonNull(sysSettingMap) &&
                Objects.nonNull(sysSettingMap.get(ElementCategoryEnum.System_CategoryRecordInfo.toString()))
                && (boolean) sysSettingMap.get(ElementCategoryEnum.System_CategoryRecordInfo.toString());
    }

    /**
     * Same rule as enableRecordInfo, applied to the bill-number setting key.
     */
    public boolean enableBillNo(Map<String, Object> sysSettingMap) {
        return Objects.nonNull(sysSettingMap) &&
                Objects.nonNull(sysSettingMap.get(ElementCategoryEnum.System_CategoryBillNo.toString())) &&
                (boolean) sysSettingMap.get(ElementCategoryEnum.System_CategoryBillNo.toString());
    }
}
