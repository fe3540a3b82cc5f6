// Stand-in for the host platform's save operation: stores the view's record (new or changed) and
// reports its key; "saveandnew" then starts a new record.
package kd.bos.form.operate.formop;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Save extends FormOperate {

    @Override
    protected void execute(OperationResult result, OperateOption option) {
        DynamicObject dataEntity = getView().getModel().getDataEntity();
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        result.getSuccessPkIds().add(dataEntity.getPkValue());
        if ("saveandnew".equalsIgnoreCase(getOperateKey())) {
            ((FormView) getView()).newData();
        }
    }
}
