package kd.bos.nocode.mvc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.mvc.bill.BillModel;

/**
 * Bill model that hands its constructor arguments straight to BillModel. Its setValuePrivate
 * override only delegates, and clearNoDataRow does nothing.
 */
public class NoCodeBillModel extends BillModel {

    public NoCodeBillModel(String entityNumber, String pageId, Map<Class<?>, Object> services) {
        super(entityNumber, pageId, services);
    }

    /**
     * Also forwards the app id and permission item to the parent model.
     */
    public NoCodeBillModel(String entityNumber, String pageId, Map<Class<?>, Object> services, String appId, String permissionItem) {
        super(entityNumber, pageId, services, appId, permissionItem);
    }

    @Override
    protected void setValuePrivate(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
        super.setValuePrivate(prop, dataEntity, value);
    }

    /**
     * Empty body, so calling it leaves the model unchanged.
     */
    public void clearNoDataRow() {
    }
}
