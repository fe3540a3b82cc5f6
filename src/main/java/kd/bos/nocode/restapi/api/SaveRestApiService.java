package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Creates records without an id and updates those with one.
 * Dispatched by the interface's simple name to its implementation.
 */
public interface SaveRestApiService {

    /**
     * Result items follow the request's rows in order, each with the saved id or its errors.
     */
    RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param);
}
