package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * Parameter of the submit service: the records come from the request's filter or ids.
 */
public class RestApiSubmitParam extends RestBaseFilterParam {

    /**
     * Nothing beyond the base filter param; records come from the request's filter or ids.
     */
    public RestApiSubmitParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
