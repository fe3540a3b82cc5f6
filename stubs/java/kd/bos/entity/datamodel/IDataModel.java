// Stand-in for the host platform's form data model: the record being edited, its fields' values and
// its entry rows. Setting a value raises the form's field-changed rules.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    /** A field of the head or of an entry, or an entry itself, by name. */
    IDataEntityProperty getProperty(String key);

    /** A head field's value, or an entry field's value in the entry's first row. */
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    /** Adds a row to the entry, fills its defaults, raises the row-added rules; returns its index. */
    int createNewEntryRow(String entryKey);

    /** Tells the model that rows of the collection were changed directly. */
    void updateEntryCache(DynamicObjectCollection rows);

    /** Starts a new record with the fields' default values. */
    void createNewData();
}
