package kd.bos.nocode.restapi.api.result;

/**
 * Result of the TreeQuery service.
 */
public class RestApiTreeQueryResult implements RestApiServiceResult {
}
