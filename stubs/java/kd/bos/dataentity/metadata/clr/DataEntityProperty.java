// Stand-in for the host platform's property of a plain Java entity class (not a DynamicObject property).
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DataEntityProperty implements IDataEntityProperty {
}
