// Stand-in for the host platform's default-value provider: gives a new record's value of a field.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDefValueProvider {
    Object getDefValue(IDataEntityProperty property);
}
