// Stand-in for the host platform's analysis (qing) data page of a form; the analysis service fills it:
// the column keys, one value array per record of the page, and the number of records in all.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingData {
    private final List<String> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private int total;

    public List<String> getColumns() { return columns; }
    public List<Object[]> getRows() { return rows; }
    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
}
