// Stand-in for the host platform's save service: inserts new records and updates existing ones (entries
// replaced) in H2, through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        ORM.create().save(objects);
        return objects;
    }

    public static DynamicObject[] save(IDataEntityType type, DynamicObject[] objects) {
        return save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }
}
