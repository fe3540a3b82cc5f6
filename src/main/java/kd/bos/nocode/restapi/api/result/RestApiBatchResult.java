package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Batch service.
 */
public class RestApiBatchResult implements RestApiServiceResult {
}
