/*
 * Carries the AppendEntryRows service's input: the request, plus the data rows, which are set
 * after construction.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * Parameter of the AppendEntryRows service: the rows of the request's "data".
 */
public class RestApiAppendEntryRowsParam extends RestApiParam {

    /**
     * Each map is one row from field name to value; null until setDataList is called.
     */
    private List<Map<String, Object>> dataList;

    public RestApiAppendEntryRowsParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }
}
