package kd.bos.nocode.restapi.api.result;

/**
 * What every REST API service result is.
 */
public interface RestApiServiceResult {
}
