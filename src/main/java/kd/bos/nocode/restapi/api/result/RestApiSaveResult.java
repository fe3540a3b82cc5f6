package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Save service: one item per record of the request, in order, with the record's id
 * when it was saved and its errors when not.
 */
public class RestApiSaveResult extends RestBaseFilterResult {
}
