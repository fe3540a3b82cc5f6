package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiAppendEntryRowsParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Appends entry rows to existing records.
 * Dispatched by the interface's simple name to its implementation.
 */
public interface AppendEntryRowsRestApiService {

    /**
     * Answers the save result of the records whose entries were appended.
     */
    RestApiServiceData<RestApiSaveResult> execute(RestApiAppendEntryRowsParam param);
}
