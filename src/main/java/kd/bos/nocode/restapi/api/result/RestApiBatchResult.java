package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Batch service: the operation's item for each record it ran on.
 */
public class RestApiBatchResult extends RestBaseFilterResult {
}
