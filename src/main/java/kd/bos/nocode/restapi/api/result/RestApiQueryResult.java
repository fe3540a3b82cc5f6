package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Query service.
 */
public class RestApiQueryResult implements RestApiServiceResult {
}
