package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Deletes the records the filter or ids select.
 * Dispatched by the interface's simple name to its implementation.
 */
public interface DeleteRestApiService {

    /**
     * The result holds one item per selected record, with its id, and its error when it fails.
     */
    RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param);
}
