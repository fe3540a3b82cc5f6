// Stand-in for the host platform's multi-language property: its value is an OrmLocaleValue; the column
// keeps the current language's text.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class DynamicLocaleProperty extends DynamicSimpleProperty {

    public DynamicLocaleProperty() {
        setPropertyType(OrmLocaleValue.class);
    }

    public DynamicLocaleProperty(String name) {
        super(name, OrmLocaleValue.class, null);
    }
}
