// Stand-in for the host platform's metadata service: a saved form's client metadata and controls, its
// entity's operations and runtime entity type, as JSON, read from the metadata store (forms and
// entities by number or id).
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.DesignJson;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class MetadataServiceImpl {

    /** The form's controls as the client lays them out: the root control, each control's children under "Items". */
    public String loadClientFormMeta(String formId) {
        FormMetadata form = (FormMetadata) read(formId, MetaCategory.Form);
        Map<String, List<Object>> children = new HashMap<>();
        Map<String, Object> root = null;
        for (ControlAp<?> ap : form.getItems()) {
            Map<String, Object> map = DesignJson.toMap(ap, Lang.get().toString(), false, false);
            map.put("Items", children.computeIfAbsent(ap.getId(), k -> new ArrayList<>()));
            if (ap == form.getRootAp()) {
                root = map;
            } else {
                children.computeIfAbsent(ap.getParentId(), k -> new ArrayList<>()).add(map);
            }
        }
        return JSON.toJSONString(root);
    }

    /** Every control of the form, one map each (type, id, key, parent and settings). */
    public String getControls(String formId) {
        List<Object> controls = new ArrayList<>();
        for (ControlAp<?> ap : ((FormMetadata) read(formId, MetaCategory.Form)).getItems()) {
            controls.add(DesignJson.toMap(ap, Lang.get().toString(), false, false));
        }
        return JSON.toJSONString(controls);
    }

    /** The operation of the entity with this key, or null when it has none. */
    public String loadEntityOperationMeta(String entityId, String operationKey) {
        Object op = operations(entityId).get(operationKey.toLowerCase());
        return op == null ? null : JSON.toJSONString(op);
    }

    /** Every operation of the entity, by key. */
    public Map<String, Object> loadEntityAllOperationMeta(String entityId) {
        return operations(entityId);
    }

    /** The runtime type of the entity, built afresh from its saved metadata. */
    public String loadEntityMeta(String entityId) {
        String id = read(entityId, MetaCategory.Entity).getId();
        EntityMetadataCache.remove(Collections.singletonList(id));
        return loadEntityMetaFromCache(id);
    }

    /** The runtime type of the entity as the cache holds it. */
    public String loadEntityMetaFromCache(String entityId) {
        return JSON.toJSONString(describe(EntityMetadataCache.getDataEntityType(entityId)));
    }

    private static Map<String, Object> operations(String entityId) {
        Map<String, Object> ops = new LinkedHashMap<>();
        EntityMetadata entity = (EntityMetadata) read(entityId, MetaCategory.Entity);
        if (entity.getRootEntity() != null) {
            for (Operation op : entity.getRootEntity().getOperations()) {
                ops.put(op.getKey().toLowerCase(), DesignJson.toMap(op, Lang.get().toString(), false, false));
            }
        }
        return ops;
    }

    /** A type: name, table, display name, and its properties (name, column, value type); entries nested. */
    private static Map<String, Object> describe(DynamicObjectType type) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", type.getName());
        map.put("table", type.getAlias());
        map.put("displayName", type.getDisplayName() == null ? null : type.getDisplayName().getLocaleValue());
        map.put("primaryKey", type.getPrimaryKey() == null ? null : type.getPrimaryKey().getName());
        List<Object> props = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            Map<String, Object> prop = new LinkedHashMap<>();
            prop.put("name", p.getName());
            prop.put("kind", p.getClass().getSimpleName());
            if (p instanceof DynamicCollectionProperty) {
                prop.put("itemType", describe(((DynamicCollectionProperty) p).getItemType()));
            } else {
                prop.put("column", p.getAlias());
                prop.put("type", p.getPropertyType() == null ? null : p.getPropertyType().getSimpleName());
            }
            props.add(prop);
        }
        map.put("properties", props);
        return map;
    }

    /** The saved metadata with this number or id. */
    private static AbstractMetadata read(String numberOrId, MetaCategory category) {
        String id = numberOrId == null ? null : MetadataDao.getIdByNumber(numberOrId, category);
        AbstractMetadata meta = id == null ? null : MetadataDao.readMeta(id, category);
        if (meta == null) {
            throw new KDBizException("metadata not found: " + numberOrId);
        }
        return meta;
    }
}
