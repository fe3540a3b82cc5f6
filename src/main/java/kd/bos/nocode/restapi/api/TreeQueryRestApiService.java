package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;

/**
 * Reads a form's records as a tree, down to the depth asked for.
 * Dispatched by the interface's simple name to its implementation.
 */
public interface TreeQueryRestApiService {

    /**
     * Each top record holds its children under "children", down to the param's tree depth.
     */
    RestApiServiceData<RestApiTreeQueryResult> execute(RestApiTreeQueryParam param);
}
