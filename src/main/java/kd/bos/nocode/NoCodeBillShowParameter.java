package kd.bos.nocode;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;

/**
 * 无代码单据的打开参数：保存后按单据状态（新增、编辑、查看）选择流程的触发方式。
 */
public class NoCodeBillShowParameter extends BillShowParameter {

    /**
     * The bill status, which NoCodeBillView keeps in step with the form status it was opened in.
     */
    public BillOperationStatus getNocodeBillStatus() {
        // Returns the inherited bill status unchanged; this class keeps no separate field for it.
        return getBillStatus();
    }
}
