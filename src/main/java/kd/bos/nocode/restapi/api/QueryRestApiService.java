package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Reads a page of a form's records, or one record by id.
 * Dispatched by the interface's simple name to its implementation.
 */
public interface QueryRestApiService {

    /**
     * The result reports the page asked for and the query's total row count.
     */
    RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param);
}
