package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.result.RestApiBatchResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Runs one operation over the records the filter selects.
 * Dispatched by the interface's simple name to its implementation.
 */
public interface BatchRestApiService {

    /**
     * One call covers every selected record and answers a single batch result.
     */
    RestApiServiceData<RestApiBatchResult> execute(RestApiBatchParam param);
}
