// Stand-in for the host platform's mobile list control.
package kd.bos.metadata.list;

public class MobileListAp extends BillListAp {
}
