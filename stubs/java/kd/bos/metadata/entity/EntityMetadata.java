// Stand-in for the host platform's entity metadata: the root entity first, then its fields, entries
// and their fields, all in one item list linked by parent id.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.converter.DesignJson;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {
    private List<EntityItem<?>> items = new ArrayList<>();

    @Override
    public List<EntityItem<?>> getItems() { return items; }

    /** The root entity's id is the metadata id: changing one moves the root and its children. */
    @Override
    public void setId(String id) {
        MainEntity root = getRootEntity();
        if (root != null) {
            String old = root.getId();
            for (EntityItem<?> item : items) {
                if (old != null && old.equals(item.getParentId())) {
                    item.setParentId(id);
                }
            }
            root.setId(id);
        }
        super.setId(id);
    }

    public MainEntity getRootEntity() {
        for (EntityItem<?> item : items) {
            if (item instanceof MainEntity) {
                return (MainEntity) item;
            }
        }
        return null;
    }

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public EntryEntity getEntryById(String id) {
        EntityItem<?> item = getItemById(id);
        return item instanceof EntryEntity ? (EntryEntity) item : null;
    }

    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> item : items) {
            if (item instanceof Field && item.getKey() != null && item.getKey().equalsIgnoreCase(key)) {
                return (Field<?>) item;
            }
        }
        return null;
    }

    /** The root entity and the entries, each holding the items under it. */
    public List<Entity<?, ?>> getEntitys() {
        createIndex(true);
        List<Entity<?, ?>> list = new ArrayList<>();
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                list.add((Entity<?, ?>) item);
            }
        }
        return list;
    }

    /** Rebuilds each entity's item list; items without a parent belong to the root entity. */
    public void createIndex(boolean rebuild) {
        MainEntity root = getRootEntity();
        Map<String, Entity<?, ?>> entities = new HashMap<>();
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                ((Entity<?, ?>) item).getItems().clear();
                entities.put(item.getId(), (Entity<?, ?>) item);
            }
        }
        for (EntityItem<?> item : items) {
            if (item == root) {
                continue;
            }
            Entity<?, ?> parent = item.getParentId() == null ? root : entities.get(item.getParentId());
            if (parent != null && parent != item) {
                parent.getItems().add(item);
            }
        }
    }

    public String getDBRouteKey() {
        MainEntity root = getRootEntity();
        return root == null ? null : root.getdbRoute();
    }

    /** The app the entity belongs to. */
    public String getOriginAppNumber() { return getBizappId(); }

    @Override
    public Map<String, Object> buildDesignMeta(String localeId) {
        Map<String, Object> content = new HashMap<>();
        content.put("entitymeta", DesignJson.metaToMap(this, localeId, true, true));
        content.put("id", getId());
        content.put("bizappid", getBizappId());
        return content;
    }
}
