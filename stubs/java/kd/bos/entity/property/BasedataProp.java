// Stand-in for the host platform's reference (base data) field property: the value is a record of the
// referenced type, the column keeps its key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
}
