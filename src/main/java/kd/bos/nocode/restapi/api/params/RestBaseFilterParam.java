package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * Parameter of a service that works on the records the request's filter or ids select.
 */
public class RestBaseFilterParam extends RestApiParam {

    /**
     * Adds no fields; it groups the params whose records are picked by filter or ids.
     */
    public RestBaseFilterParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
