// Stand-in for the host platform's entity type cache: runtime types by entity name. The host's own
// entities come from HostEntityTypes; a saved form's type is built from its saved entity metadata (by
// number or id): each field makes its own property (a range field two: start and end), each entry an
// EntryType; kept until the form is saved again.
package kd.bos.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.Operations;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.entity.operation.Operation;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> SAVED = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = HostEntityTypes.get(entityName);
        if (type == null && entityName != null) {
            type = SAVED.get(entityName.toLowerCase());
            if (type == null) {
                type = build(entityName);
            }
        }
        if (type == null) {
            throw new KDBizException("entity type not found: " + entityName);
        }
        return type;
    }

    /** The operations of a saved form's entity (by number or id), by operation type. */
    public static Operations getDataEntityOperations(String entityName) {
        Map<String, Map<String, Object>> byType = new HashMap<>();
        for (Map<String, Object> op : operations(entityName).values()) {
            byType.putIfAbsent((String) op.get("type"), op);
        }
        return new Operations(byType);
    }

    /** The definition of the operation with this key (key, name, type), or null. */
    public static Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        return operationKey == null ? null : operations(entityName).get(operationKey.toLowerCase());
    }

    private static Map<String, Map<String, Object>> operations(String entityName) {
        Map<String, Map<String, Object>> ops = new LinkedHashMap<>();
        String id = MetadataDao.getIdByNumber(entityName, MetaCategory.Entity);
        EntityMetadata meta = id == null ? null : (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        if (meta != null && meta.getRootEntity() != null) {
            for (Operation op : meta.getRootEntity().getOperations()) {
                Map<String, Object> def = new HashMap<>();
                def.put("key", op.getKey());
                def.put("type", op.getOperationType());
                def.put("name", op.getName() == null ? op.getKey() : op.getName().getLocaleValue());
                ops.put(op.getKey().toLowerCase(), def);
            }
        }
        return ops;
    }

    /** Forgets the built types of these names or ids. */
    public static void remove(Collection<String> names) {
        for (String name : names) {
            MainEntityType type = SAVED.remove(name.toLowerCase());
            if (type != null) {
                SAVED.values().remove(type);
            }
        }
    }

    private static MainEntityType build(String entityName) {
        String id = MetadataDao.getIdByNumber(entityName, MetaCategory.Entity);
        EntityMetadata meta = id == null ? null : (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        if (meta == null || meta.getRootEntity() == null) {
            return null;
        }
        MainEntity root = meta.getRootEntity();
        MainEntityType type = root.createEntityType();
        type.setName(meta.getKey());
        type.setAlias(root.getTableName());
        type.setDisplayName(meta.getName());
        HostEntityTypes.addKey(type, "id", root instanceof BillEntity ? ((BillEntity) root).getPkFieldName() : "fid", Long.class);
        addItems(type, root);
        SAVED.put(meta.getKey().toLowerCase(), type);
        SAVED.put(meta.getId().toLowerCase(), type);
        return type;
    }

    /**
     * Registers a property for each field under the entity and an entry property for each entry, each
     * with the design element's custom properties (e.g. FieldRequired).
     */
    private static void addItems(DynamicObjectType type, Entity<?, ?> entity) {
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof DateRangeField) {
                DateRangeField range = (DateRangeField) item;
                addProperty(type, range, range.getStartDateFieldKey(), range.getStartDateFieldName());
                addProperty(type, range, range.getEndDateFieldKey(), range.getEndDateFieldName());
            } else if (item instanceof TimeRangeField) {
                TimeRangeField range = (TimeRangeField) item;
                addProperty(type, range, range.getStartDateFieldKey(), range.getStartDateFieldName());
                addProperty(type, range, range.getEndDateFieldKey(), range.getEndDateFieldName());
            } else if (item instanceof Field) {
                Field<?> field = (Field<?>) item;
                DynamicProperty prop = field.createDynamicProperty();
                prop.setName(field.getKey());
                prop.setAlias(field.getFieldName());
                prop.setDisplayName(field.getName());
                field.getCustomProperties().forEach(prop::setCustomProperty);
                if (field instanceof MulBasedataField && prop instanceof DynamicCollectionProperty
                        && ((DynamicCollectionProperty) prop).getItemType() == null) {
                    MulBasedataField mul = (MulBasedataField) field;
                    ((DynamicCollectionProperty) prop).setItemType(HostEntityTypes.mulBasedata(mul.getTableName(), mul.getBaseEntityId()));
                }
                type.registerProperty(prop);
            } else if (item instanceof EntryEntity) {
                EntryEntity entry = (EntryEntity) item;
                EntryType entryType = HostEntityTypes.entry(entry.getKey(), entry.getTableName());
                entryType.setDisplayName(entry.getName());
                addItems(entryType, entry);
                DynamicCollectionProperty entryProp = entry.createDynamicProperty(entryType);
                entry.getCustomProperties().forEach(entryProp::setCustomProperty);
                type.registerProperty(entryProp);
            }
        }
    }

    /** One of the two properties (start, end) of a range field, in its own column. */
    private static void addProperty(DynamicObjectType type, Field<?> range, String key, String column) {
        DynamicProperty prop = range.createDynamicProperty();
        prop.setName(key);
        prop.setAlias(column);
        prop.setDisplayName(range.getName());
        range.getCustomProperties().forEach(prop::setCustomProperty);
        type.registerProperty(prop);
    }
}
