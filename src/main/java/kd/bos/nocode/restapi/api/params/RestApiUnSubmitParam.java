package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * Parameter of the unsubmit service: the records come from the request's filter or ids.
 */
public class RestApiUnSubmitParam extends RestBaseFilterParam {

    /**
     * Nothing beyond the base filter param; records come from the request's filter or ids.
     */
    public RestApiUnSubmitParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
