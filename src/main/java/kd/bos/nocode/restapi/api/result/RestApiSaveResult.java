package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Save service.
 */
public class RestApiSaveResult implements RestApiServiceResult {
}
