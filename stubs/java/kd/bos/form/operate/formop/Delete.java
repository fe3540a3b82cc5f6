// Stand-in for the host platform's delete operation: deletes the view's saved record.
package kd.bos.form.operate.formop;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class Delete extends FormOperate {

    @Override
    protected void execute(OperationResult result, OperateOption option) {
        DynamicObject dataEntity = getView().getModel().getDataEntity();
        Object pk = dataEntity.getPkValue();
        if (DeleteServiceHelper.delete(dataEntity.getDataEntityType(), new Object[]{pk}) > 0) {
            result.getSuccessPkIds().add(pk);
        } else {
            result.addErrorInfo(new OperateErrorInfo("", ErrorLevel.Error, pk, getOperateName().toString(),
                    ResManager.loadKDString("数据不存在或未保存", "Delete_0", "bos-form-business")));
        }
    }
}
