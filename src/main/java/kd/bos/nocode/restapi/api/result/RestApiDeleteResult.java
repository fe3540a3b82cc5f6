package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Delete service: one item per record asked for, with its id, and its error when it
 * could not be deleted.
 */
public class RestApiDeleteResult extends RestBaseFilterResult {
}
