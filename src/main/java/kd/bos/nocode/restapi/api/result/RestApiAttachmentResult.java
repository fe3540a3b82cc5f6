package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Attachment service.
 */
public class RestApiAttachmentResult implements RestApiServiceResult {
}
