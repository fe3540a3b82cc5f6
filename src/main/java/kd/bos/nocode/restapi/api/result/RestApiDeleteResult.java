package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Delete service.
 */
public class RestApiDeleteResult implements RestApiServiceResult {
}
