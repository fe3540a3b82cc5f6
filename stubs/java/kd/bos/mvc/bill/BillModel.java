// Stand-in for the host platform's bill data model: a form data model that can also load a saved
// record by its primary key.
package kd.bos.mvc.bill;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel extends FormDataModel {
    public BillModel(String entityNumber, String pageId, Map<Class<?>, Object> services) {
        super(entityNumber, pageId, services);
    }

    /** The stand-in checks no permission, so the app and permission item are not kept. */
    public BillModel(String entityNumber, String pageId, Map<Class<?>, Object> services, String appId, String permissionItem) {
        super(entityNumber, pageId, services);
    }

    public void load(Object pkId) {
        dataEntity = BusinessDataServiceHelper.loadSingle(pkId, getDataEntityType());
        if (dataEntity == null) {
            throw new KDBizException("record " + pkId + " of " + entityNumber + " not found");
        }
    }
}
