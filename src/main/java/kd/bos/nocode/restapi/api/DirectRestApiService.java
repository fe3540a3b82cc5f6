package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiParam;

/**
 * A service that answers the URLs it matches itself, writing its own response.
 */
public interface DirectRestApiService {

    /**
     * Whether this service answers the given URL itself.
     */
    boolean match(String url);

    /**
     * Writes its own response, so nothing is returned.
     */
    void execute(RestApiParam param);
}
