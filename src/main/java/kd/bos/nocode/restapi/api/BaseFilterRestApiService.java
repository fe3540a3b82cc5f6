package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * A service that works on the records the request's filter or ids select.
 */
public interface BaseFilterRestApiService<P, R> {

    /**
     * P is the request, R the result held in the service data.
     */
    RestApiServiceData<R> execute(P param);
}
