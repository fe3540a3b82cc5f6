package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Print service.
 */
public class RestApiPrintResult implements RestApiServiceResult {
}
