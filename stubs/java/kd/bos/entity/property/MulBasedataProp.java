// Stand-in for the host platform's multi-select reference property: rows of its item type, each holding
// the referenced record in "fbasedataid" (key in "fbasedataid_id").
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {

    @Override
    public DynamicObjectCollection createCollection(DynamicObject parent) {
        return new MulBasedataDynamicObjectCollection(getItemType(), parent);
    }
}
