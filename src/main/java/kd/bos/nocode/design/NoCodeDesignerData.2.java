package kd.bos.nocode.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class NoCodeDesignerData {

    private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);
    private static String checkNumber = "designer.save.ignorechecknumber";


    /**
     * Reports a level-1 build error for each sub-entry control whose parent entry has no control
     * of its own on the form. Controls whose entry id does not resolve are skipped.
     */
    private void checkParentEntryAp(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        Map<String, List<EntryAp>> subEntryMap = new HashMap<>();
        Map<String, List<EntryAp>> allEntryApMap = new HashMap<>(10);
        for (ControlAp<?> ctl : formMetadata.getItems()) {
            if (ctl instanceof EntryAp) {
                EntryAp entryAp = (EntryAp) ctl;
                EntryEntity entry = entityMetadata.getEntryById(entryAp.getEntryId());
                if (entry == null)
                    continue;
                List<EntryAp> entryApList = allEntryApMap.get(entry.getKey());
                if (entryApList == null) {
                    entryApList = new ArrayList<>(2);
                    allEntryApMap.put(entry.getKey(), entryApList);
                }
                entryApList.add((EntryAp) ctl);
                if (entry instanceof SubEntryEntity) {
                    String parentEntityId = ((SubEntryEntity) entry).getParentId();
                    // If the parent id does not resolve, the sub-entry is left out of the check
                    // entirely.
                    EntryEntity entity = entityMetadata.getEntryById(parentEntityId);
                    if (entity != null) {
                        List<EntryAp> subList = subEntryMap.get(entity.getKey());
                        if (subList == null) {
                            subList = new ArrayList<>();
                            subEntryMap.put(entity.getKey(), subList);
                        }
                        subList.add(entryAp);
                    }
                }
            }
        }

        // A parent that has at least one control on the form passes. Otherwise every sub-entry
        // control under it gets its own error.
        for (Map.Entry<String, List<EntryAp>> ent : subEntryMap.entrySet()) {
            String parentEntryKey = ent.getKey();
            if (allEntryApMap.get(parentEntryKey) != null)
                continue;
            for (EntryAp subAp : ent.getValue()) {
                addBuildError(1, subAp.getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("请添加子单据体{0}对应的父单据体，以确保数据的正常录入及展示", "DesignerData_83", "bos-designer-plugin"), subAp.getName().getLocaleValue()), entityMetadata);
            }
        }
    }

    /**
     * Walks the container tree. Each field control's owning entity must match currenEntryKey,
     * ignoring case. A field whose owner resolves to null is not checked.
     */
    private void validateControlMapping(ContainerAp<?> entryAp, String currenEntryKey, FormMetadata formMetadata, EntityMetadata entityMetadata, BiFunction<EntityItem<?>, EntityMetadata, Entity<?, ?>> getParentFunc) {
        for (ControlAp<?> ctl : entryAp.getItems()) {
            if (ctl instanceof FieldAp) {
                Entity<?, ?> entry = getParentFunc.apply(((FieldAp) ctl).getField(), entityMetadata);
                if (entry != null) {
                    if (!StringUtils.equalsIgnoreCase(entry.getKey(), currenEntryKey)) {
                        addBuildError(2, ctl.getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("“{0}”{1}的控制字段不在符合要求的实体上", "DesignerData_83", "bos-designer-plugin"), ctl.getName().getLocaleValue(), ctl.getKey()), entityMetadata);
                    }
                }
            } else if (ctl instanceof EntryAp) {
                // A nested entry control with no bound entity is reported, and its children are
                // not walked.
                if (((EntryAp) ctl).getEntry() == null) {
                    addBuildError(2, ctl.getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("“{0}”{1}未绑定实体", "DesignerData_84", "bos-designer-plugin"), ctl.getName().getLocaleValue(), ctl.getKey()), entityMetadata);
                    continue;
                }
                // Inside a nested entry control, the expected key becomes that entry's key.
                validateControlMapping((ContainerAp<?>) ctl, ((EntryAp) ctl).getEntry().getKey(), formMetadata, entityMetadata, getParentFunc);
            }
        }
    }

    /**
     * 校验实体元素绑定的控制字段，是否在当前实体或所有上层实体上。
     */
    private void validateEntityItemMapping(Entity<?, ?> entity, EntityMetadata entityMetadata, BiFunction<EntityItem<?>, EntityMetadata, Entity<?, ?>> getParentFunc) {
        // Case-insensitive, so keys that differ only in casing still match. The root entity's key
        // is always accepted.
        Map<String, String> acceptedEntityKeys = new CaseInsensitiveMap(3);
        Map<EntityItem<?>, Field<?>> controlFields = new LinkedHashMap<>(10);
        acceptedEntityKeys.put(entityMetadata.getRootEntity().getKey(), entityMetadata.getRootEntity().getKey());

        // 收集当前实体及所有父实体到acceptedEntityKeys中
        if (entity instanceof EntryEntity) {
            acceptedEntityKeys.put(entity.getKey(), entity.getKey());
            // Climbs the parent chain until getParentFunc returns null, so every ancestor entry is
            // accepted.
            for (Entity<?, ?> p = getParentFunc.apply(entity, entityMetadata); p != null; p = getParentFunc.apply(p, entityMetadata)) {
                acceptedEntityKeys.put(p.getKey(), p.getKey());
            }
        }
        // 收集当前实体的控制字段
        List<EntityItem<?>> items = entity.getItems();
        for (EntityItem<?> item : items) {
            // Only BasedataPropField items are collected, so isBasePropField is true for every
            // entry checked below.
            if (item instanceof BasedataPropField) {
                Field<?> controlField = ((Field<?>) item).getControlField();
                if (controlField == null)
                    continue;
                controlFields.put(item, controlField);
            } else if (item instanceof EntryEntity) {
                // 递归检查子实体
                validateEntityItemMapping((Entity<?, ?>) item, entityMetadata, getParentFunc);
            }
        }
        // 检查控制字段的实体是否在当前实体或上层实体上
        for (Map.Entry<EntityItem<?>, Field<?>> it : controlFields.entrySet()) {
            Entity<?, ?> entry = getParentFunc.apply(it.getValue(), entityMetadata);
            boolean isBasePropField = it.getKey() instanceof BasedataPropField;
            Entity<?, ?> basePropEntry = null;
            if (isBasePropField) {
                // 如果是基础资料属性字段，获取该字段所在的实体
                basePropEntry = getParentFunc.apply(it.getKey(), entityMetadata);
            }

            // A field failing this check gets no second error, so each field yields at most one.
            if (entry == null || acceptedEntityKeys.get(entry.getKey()) == null) {
                // 控制字段不在当前实体或上层实体上
                addBuildError(2, it.getValue().getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("“{0}”{1}的控制字段不在当前实体或上层实体上", "DesignerData_85", "bos-designer-plugin"), it.getKey().getName().getLocaleValue(), it.getKey().getKey()), entityMetadata);
                continue;
            }

            // Stricter than the ancestor check: the control field must be on the same entity as
            // the property field itself.
            if (isBasePropField && (basePropEntry == null || !StringUtils.equalsIgnoreCase(entry.getKey(), basePropEntry.getKey()))) {
                // 绑定的基础资料属性字段不在当前实体上
                addBuildError(2, it.getValue().getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("基础资料属性字段“{0}”{1}的绑定的基础资料字段不在当前实体上", "DesignerData_87", "bos-designer-plugin"), it.getKey().getName().getLocaleValue(), it.getKey().getKey()), entityMetadata);
            }
        }
    }

    private void setInheritFlag(List<? extends AbstractElement> els) {
        for (AbstractElement el : els) {
            el.setInherit(true);
        }
    }

    /**
     * check if number is exists;
     */
    public boolean checkNumber(String number) {
        return MetadataDao.checkNumber(number);
    }

    /**
     * 获取对象的主数据id
     */
    public static String getMasterId(String id) {
        return MetadataDao.getMasterId(id);
    }

    /**
     * 获取对象的编码
     */
    public static String getNumberById(String id) {
        return MetadataDao.getNumberById(id);
    }

    /**
     * 获取绑定实体的编码
     */
    public static String getEntityNumberById(String id) {
        return MetadataDao.getEntityNumberById(id);
    }

    /**
     * check if name is exists;
     */
    public boolean checkName(String name) {
        return MetadataDao.checkName(name);
    }

    /**
     * Saves as a final, non-preview save.
     */
    public Map<String, Object> save(Map<String, Object> content) {
        return saveDesignMetadata(content, false, false);
    }

    /**
     * Passes oldContent through. isDraft and the last flag are always false.
     */
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent, boolean fromPreview) {
        return saveDesignMetadata(content, oldContent, false, fromPreview, false);
    }

    /**
     * 低代码表单定义保存接口
     */
    public Map<String, Object> save(Map<String, Object> content, boolean isDraft, boolean fromPreview) {
        return saveDesignMetadata(content, isDraft, fromPreview);
    }

    /**
     * 生成包含FormMetadata的模板
     */
    public FormMetadata generateTemplateMeta(Map<String, Object> content, String id) {
        // Always converts as the "NoCodeModel" type, and the result is cast to FormMetadata.
        FormMetadata formMeta = (FormMetadata) convertTo(content, "NoCodeModel");
        // Form id and key, entity id and key, root entity key and entity binding are all set to
        // the same id, so the template binds to its own entity.
        formMeta.setId(id);
        formMeta.setKey(id);
        EntityMetadata entityMeta = formMeta.getEntityMetadata();
        entityMeta.setId(id);

        // Reflection is used because the default-value accessors are looked up by name on each
        // item's class. An item lacking them, or holding a default that cannot be parsed, is only
        // logged. That item keeps its value and the loop continues.
        entityMeta.getItems().forEach(i -> {
            try {
                Method method = i.getClass().getMethod("getNoCodeDefValue");
                String def = (String) method.invoke(i);
                JSONObject json = JSON.parseObject(def);
                // A default whose "value" contains "查找" is reset to an empty string.
                if (json.getString("value").contains("查找")) {
                    Method m = i.getClass().getMethod("setNoCodeDefValue", String.class);
                    m.setAccessible(true);
                    m.invoke(i, "");
                }
            } catch (Exception e) {
                log.warn(e);
            }
        });

        entityMeta.setKey(id);
        entityMeta.getRootEntity().setKey(id);
        formMeta.setEntityId(id);
        return formMeta;
    }

    /**
     * 根据设计器json数据转换得到AbstractDesignMeta的列表并返回
     */
    public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> content) {
        // content must hold a "formmeta" map with a "ModelType". A missing "formmeta" throws
        // NullPointerException.
        Map<String, Object> formMeta = (Map) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        MetadataWriter writer = new MetadataWriter(metadata.getModelType());
        if (metadata instanceof FormMetadata) {
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            FormMetadata formMetadata = (FormMetadata) metadata;
            // Entity metadata is written alongside the form only when the form id equals its
            // entity id. Otherwise only the form is converted.
            if (!(formMetadata.getId().equals(formMetadata.getEntityId()))) {
                return writer.convertToDesignMeta(new AbstractMetadata[]{metadata});
            }
            return writer.convertToDesignMeta(new AbstractMetadata[]{metadata, entityMetadata});
        }
        return writer.convertToDesignMeta(new AbstractMetadata[]{metadata});
    }

    /**
     * 根据设计器json数据转换得到Meatadata json结构
     */
    public Map<String, Object> getMeatadata(Map<String, Object> content, String lang) {
        Map<String, Object> formMeta = (Map) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        return metadata.buildDesignMeta(lang);
    }

    public Map<String, Object> saveDesignMetadata(Map<String, Object> content, boolean isDraft,
                                                  boolean fromPreview) {
        // No old content is passed, and the trailing flag is false.
        return saveDesignMetadata(content, null, isDraft, fromPreview, false);
    }

}
