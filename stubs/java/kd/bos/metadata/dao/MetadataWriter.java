// Stand-in for the host platform's metadata writer: saves a form and its entity metadata to the
// metadata store (MetadataDao), registers the form's object type, and answers with the "success" /
// "errors" / "message" map callers read.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.converter.DesignJson;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MetadataWriter {
    private final String modelType;

    public MetadataWriter(String modelType) {
        this.modelType = modelType;
    }

    /**
     * Saves each metadata (a form is stored with the id of the entity saved with it). Nothing is saved
     * when a metadata has no id or number, or holds a build error of level 2: the answer then has
     * success false and those errors.
     */
    public Map<String, Object> save(boolean isDraft, AbstractMetadata... metadatas) {
        Map<String, Object> result = new HashMap<>();
        List<ErrorInfo> errors = new ArrayList<>();
        for (AbstractMetadata meta : metadatas) {
            meta.getBuildErrors().stream().filter(e -> e.getLevel() >= 2).forEach(errors::add);
            if (StringUtils.isBlank(meta.getId()) || StringUtils.isBlank(meta.getKey())) {
                ErrorInfo info = new ErrorInfo();
                info.setItemId(meta.getId());
                info.setPropertyName(StringUtils.isBlank(meta.getId()) ? "Id" : "Key");
                info.setType("error");
                info.setLevel(2);
                info.setError(ResManager.loadKDString("元数据的标识不能为空", "MetadataWriter_0", "bos-metadata"));
                errors.add(info);
            }
        }
        if (!errors.isEmpty()) {
            result.put("success", false);
            result.put("errors", errors);
            return result;
        }
        for (AbstractMetadata meta : metadatas) {
            if (meta.getModelType() == null) {
                meta.setModelType(modelType);
            }
            if (meta instanceof FormMetadata) {
                MetadataDao.save(meta, MetaCategory.Form, ((FormMetadata) meta).getEntityId());
                registerObjectType(meta);
            } else if (meta instanceof EntityMetadata) {
                MetadataDao.save(meta, MetaCategory.Entity, meta.getId());
            }
        }
        result.put("success", true);
        result.put("id", metadatas[0].getId());
        result.put("isDraft", isDraft);
        result.put("message", ResManager.loadKDString("保存成功。", "MetadataWriter_1", "bos-metadata"));
        result.put("errors", errors);
        return result;
    }

    /** The form's business object type (bos_objecttype: id, number, name), added or updated. */
    private static void registerObjectType(AbstractMetadata form) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(form.getId(), "bos_objecttype");
        if (type == null) {
            type = BusinessDataServiceHelper.newDynamicObject("bos_objecttype");
            type.set("id", form.getId());
        }
        type.set("number", form.getKey());
        type.set("name", form.getName());
        SaveServiceHelper.save(new DynamicObject[]{type});
    }

    /** The rows the metadata would be stored as: their designer JSON. */
    public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata[] metadatas) {
        List<AbstractDesignMeta> list = new ArrayList<>();
        String lc = Lang.get().toString();
        for (AbstractMetadata meta : metadatas) {
            AbstractDesignMeta design = new AbstractDesignMeta();
            design.setData(JSON.toJSONString(DesignJson.metaToMap(meta, lc, true, true)));
            list.add(design);
        }
        return list;
    }
}
