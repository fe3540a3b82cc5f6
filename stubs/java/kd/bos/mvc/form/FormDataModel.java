// Stand-in for the host platform's form data model: holds the record of an opened form, reads and
// writes its fields (head and entry rows, values converted to the field's type), fills defaults from
// the view's default-value provider, and raises the view's rule container on a field change, a new
// row or a new record.
package kd.bos.mvc.form;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RaiseEventType;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.exception.KDBizException;

public class FormDataModel implements IDataModel {
    protected final String entityNumber;
    protected final String pageId;
    protected final Map<Class<?>, Object> services;
    private MainEntityType dataEntityType;
    protected DynamicObject dataEntity;

    public FormDataModel(String entityNumber, String pageId, Map<Class<?>, Object> services) {
        this.entityNumber = entityNumber;
        this.pageId = pageId;
        this.services = services;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (dataEntityType == null) {
            dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        return dataEntityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** A new record; a long key is 0 until the record is saved. */
    @Override
    public void createNewData() {
        dataEntity = (DynamicObject) getDataEntityType().createInstance();
        ISimpleProperty pk = getDataEntityType().getPrimaryKey();
        if (pk != null && (pk.getPropertyType() == Long.class || pk.getPropertyType() == long.class)) {
            pk.setValue(dataEntity, 0L);
        }
        fillDefValues(dataEntity);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return getDataEntityType().findProperty(key);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        IDataEntityProperty prop = getProperty(key);
        DynamicObject row = prop == null ? null : rowOf(prop, rowIndex);
        return row == null ? null : prop.getValue(row);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        IDataEntityProperty prop = getProperty(key);
        if (prop == null) {
            throw new KDBizException("field " + key + " not found in " + entityNumber);
        }
        DynamicObject row = rowOf(prop, rowIndex);
        if (row == null) {
            return;
        }
        Object oldValue = prop.getValue(row);
        setValuePrivate(prop, row, Values.convert(value, prop.getPropertyType()));
        Object newValue = prop.getValue(row);
        if (!Objects.equals(oldValue, newValue)) {
            // Unlike the platform's data model, where setValue also fires propertyChanged on the
            // form's plugins, this stub only raises a FieldChanged event on the rule container,
            // and only when the converted value differs from the old one.
            raise(new RaiseEventSource(RaiseEventType.FieldChanged, prop.getParent(), prop,
                    Collections.singletonList(new ChangeData(rowIndex, row, newValue))));
        }
    }

    protected void setValuePrivate(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
        prop.setValue(dataEntity, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        fillDefValues(row);
        int index = rows.size() - 1;
        // Unlike the platform's data model, which also fires afterAddRow on the form's plugins
        // when a row is added, this stub only raises an ItemAdded event on the rule container.
        raise(new RaiseEventSource(RaiseEventType.ItemAdded, row.getDynamicObjectType(), getProperty(entryKey),
                Collections.singletonList(new RowDataEntity(index, row))));
        return index;
    }

    /** The stand-in keeps no row cache apart from the collection itself, so there is nothing to renew. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** Raises an event on the view's rule container, if it has one. */
    public void raise(RaiseEventSource eventSource) {
        RuleContainer container = (RuleContainer) services.get(RuleContainer.class);
        if (container != null) {
            container.raiseEvent(eventSource);
        }
    }

    private DynamicObject rowOf(IDataEntityProperty prop, int rowIndex) {
        if (!(prop.getParent() instanceof EntryType)) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(prop.getParent().getName());
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    private void fillDefValues(DynamicObject obj) {
        IDefValueProvider provider = (IDefValueProvider) services.get(IDefValueProvider.class);
        if (provider == null) {
            return;
        }
        DynamicObjectType type = obj.getDynamicObjectType();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty
                    || (prop instanceof ISimpleProperty && ((ISimpleProperty) prop).isPrimaryKey())) {
                continue;
            }
            Object value = provider.getDefValue(prop);
            if (value != null) {
                prop.setValue(obj, Values.convert(value, prop.getPropertyType()));
            }
        }
    }
}
