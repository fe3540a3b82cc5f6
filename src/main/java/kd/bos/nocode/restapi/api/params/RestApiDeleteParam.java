package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * Parameter of the delete service: the records come from the request's filter or ids.
 */
public class RestApiDeleteParam extends RestBaseFilterParam {

    /**
     * Nothing beyond the base filter param; records come from the request's filter or ids.
     */
    public RestApiDeleteParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
