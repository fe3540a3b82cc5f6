// Stand-in for the host platform's report list control.
package kd.bos.metadata.report;

import kd.bos.metadata.list.BillListAp;

public class ReportListAp extends BillListAp {
}
