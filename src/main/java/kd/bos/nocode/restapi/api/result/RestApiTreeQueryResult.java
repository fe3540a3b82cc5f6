package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result of the TreeQuery service: the top records, each holding its child records under
 * "children" down to the depth asked for.
 */
public class RestApiTreeQueryResult implements RestApiServiceResult {

    /**
     * Holds only the top records; deeper ones sit under each row's "children". Not null before
     * setRows runs.
     */
    private List<Map<String, Object>> rows = new ArrayList<>(0);

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
