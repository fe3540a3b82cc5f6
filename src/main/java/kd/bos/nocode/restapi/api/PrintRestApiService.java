package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.result.RestApiPrintResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Prints the records asked for to a file.
 * Dispatched by the interface's simple name to its implementation.
 */
public interface PrintRestApiService {

    /**
     * The result carries the printed file's bytes together with the URL it is stored at.
     */
    RestApiServiceData<RestApiPrintResult> execute(RestApiPrintParam param);
}
