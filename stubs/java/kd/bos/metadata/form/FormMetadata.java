// Stand-in for the host platform's form metadata: the root control first, then the other controls,
// linked by parent id; bound to its entity metadata.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.converter.DesignJson;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata extends AbstractMetadata {
    private String entityId;
    private List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }

    @Override
    public List<ControlAp<?>> getItems() { return items; }

    public FormAp getRootAp() {
        for (ControlAp<?> item : items) {
            if (item instanceof FormAp) {
                return (FormAp) item;
            }
        }
        return null;
    }

    /** The control with this id (or, failing that, this key). */
    public ControlAp<?> getItem(String id) {
        for (ControlAp<?> item : items) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        for (ControlAp<?> item : items) {
            if (id.equalsIgnoreCase(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    /** The root control's id is the form id: changing one moves the root and its children. */
    @Override
    public void setId(String id) {
        FormAp root = getRootAp();
        if (root != null) {
            String old = root.getId();
            for (ControlAp<?> item : items) {
                if (old != null && old.equals(item.getParentId())) {
                    item.setParentId(id);
                }
            }
            root.setId(id);
        }
        super.setId(id);
    }

    /** The form's number is its root control's key. */
    @Override
    public void setKey(String key) {
        super.setKey(key);
        if (getRootAp() != null) {
            getRootAp().setKey(key);
        }
    }

    @Override
    public void setName(LocaleString name) {
        super.setName(name);
        if (getRootAp() != null) {
            getRootAp().setName(name);
        }
    }

    public EntityMetadata getEntityMetadata() { return entityMetadata; }

    /** Binds the entity: field and entry controls get their items, containers their children. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
        Map<String, ContainerAp<?>> containers = new HashMap<>();
        for (ControlAp<?> item : items) {
            if (item instanceof ContainerAp) {
                ((ContainerAp<?>) item).getItems().clear();
                containers.put(item.getId(), (ContainerAp<?>) item);
            }
        }
        for (ControlAp<?> item : items) {
            ContainerAp<?> parent = containers.get(item.getParentId());
            if (parent != null && parent != item) {
                parent.getItems().add(item);
            }
            if (entityMetadata == null) {
                continue;
            }
            if (item instanceof FieldAp && ((FieldAp) item).getFieldId() != null) {
                EntityItem<?> field = entityMetadata.getItemById(((FieldAp) item).getFieldId());
                ((FieldAp) item).setField(field instanceof Field ? (Field<?>) field : null);
            } else if (item instanceof EntryAp) {
                EntryEntity entry = entityMetadata.getEntryById(((EntryAp) item).getEntryId());
                ((EntryAp) item).setEntry(entry);
            }
        }
    }

    /** The designer content: "formmeta", "entitymeta" (when bound) and the form's id and app. */
    @Override
    public Map<String, Object> buildDesignMeta(String localeId) {
        Map<String, Object> content = new HashMap<>();
        content.put("formmeta", DesignJson.metaToMap(this, localeId, true, true));
        if (entityMetadata != null) {
            content.put("entitymeta", DesignJson.metaToMap(entityMetadata, localeId, true, true));
        }
        content.put("id", getId());
        content.put("key", getKey());
        content.put("bizappid", getBizappId());
        return content;
    }
}
