package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Image service.
 */
public class RestApiImageResult implements RestApiServiceResult {
}
