// Stand-in for the host platform's new-entry-row operation: adds a row to the entry named by the
// "entryId" parameter.
package kd.bos.form.operate.formop;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {

    @Override
    protected void execute(OperationResult result, OperateOption option) {
        getView().getModel().createNewEntryRow((String) getParameter().get("entryId"));
    }
}
