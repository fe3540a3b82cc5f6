package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * Parameter of the print service: everything comes from the request.
 */
public class RestApiPrintParam extends RestApiParam {

    /**
     * Holds nothing of its own; everything comes from the request.
     */
    public RestApiPrintParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
