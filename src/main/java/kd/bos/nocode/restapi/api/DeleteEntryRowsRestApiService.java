package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiDeleteEntryRowsParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Deletes entry rows of existing records.
 * Dispatched by the interface's simple name to its implementation.
 */
public interface DeleteEntryRowsRestApiService {

    /**
     * Answers untyped data rather than a save result.
     */
    RestApiServiceData<Object> execute(RestApiDeleteEntryRowsParam param);
}
