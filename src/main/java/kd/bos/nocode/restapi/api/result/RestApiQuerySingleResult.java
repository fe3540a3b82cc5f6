package kd.bos.nocode.restapi.api.result;

import java.util.Map;

/**
 * Result of a query that answers with one record.
 */
public class RestApiQuerySingleResult implements RestApiServiceResult {

    private Map<String, Object> row;

    /**
     * Set only here, with no setter; the map itself can still be changed.
     */
    public RestApiQuerySingleResult(Map<String, Object> row) {
        this.row = row;
    }

    public Map<String, Object> getRow() {
        return row;
    }
}
