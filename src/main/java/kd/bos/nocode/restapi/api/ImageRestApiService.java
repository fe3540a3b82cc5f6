package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiImageParam;
import kd.bos.nocode.restapi.api.result.RestApiImageResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Stores an uploaded image and answers its URL.
 * Dispatched by the interface's simple name to its implementation.
 */
public interface ImageRestApiService {

    /**
     * The result gives the stored file's name, URL and size in bytes.
     */
    RestApiServiceData<RestApiImageResult> execute(RestApiImageParam param);
}
