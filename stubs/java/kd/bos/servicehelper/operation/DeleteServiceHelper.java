// Stand-in for the host platform's delete service: removes the records that pass the filters, with their
// entry rows, through the ORM stand-in.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.create().delete(ORM.getType(entityName), filters);
    }

    /** Deletes the records with the given keys; gives how many. */
    public static int delete(IDataEntityType type, Object[] pks) {
        return ORM.create().delete((DynamicObjectType) type,
                new QFilter[]{new QFilter(type.getPrimaryKey().getName(), "in", Arrays.asList(pks))});
    }
}
