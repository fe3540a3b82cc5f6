package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result of the Query service: one page of rows, how many rows the query has in all, and the page
 * asked for.
 */
public class RestApiQueryResult implements RestApiServiceResult {

    /**
     * Starts empty, so getRows is not null before setRows runs.
     */
    private List<Map<String, Object>> rows = new ArrayList<>(0);
    /**
     * totalCount counts the whole query, not this page: with 95 rows and page size 20, page 5
     * holds 15 rows and totalCount is 95.
     */
    private int totalCount;
    private int pageNo;
    private int pageSize;

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
