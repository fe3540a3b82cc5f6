// Stand-in for the host platform's bill status, kept beside the form status on a bill's show parameter.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
