// Stand-in for the host platform's bill view: a form view whose record is loaded by the show
// parameter's primary key (a new record when it has none), with a bill status beside the form status.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView() {
    }

    @Override
    protected FormDataModel createDataModel() {
        return new BillModel(getEntityId(), getPageId(), services);
    }

    @Override
    protected void loadData() {
        Object pkId = ((BillShowParameter) getFormShowParameter()).getPkId();
        if (pkId == null) {
            newData();
            return;
        }
        ((BillModel) getModel()).load(pkId);
        afterLoadData();
    }

    public void setBillStatus(BillOperationStatus status) {
        ((BillShowParameter) getFormShowParameter()).setBillStatus(status);
    }
}
