package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a filter-based operation: one item per record.
 */
public class RestBaseFilterResult implements RestApiServiceResult {

    /**
     * Starts empty, so a result with no items still gives a list, not null.
     */
    private List<RestBaseFilterItemData> result = new ArrayList<>(0);

    public List<RestBaseFilterItemData> getResult() {
        return result;
    }

    public void setResult(List<RestBaseFilterItemData> result) {
        this.result = result;
    }
}
