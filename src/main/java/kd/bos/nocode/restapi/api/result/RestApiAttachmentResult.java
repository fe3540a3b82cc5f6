package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Attachment service: the stored file as the Image service gives it.
 */
public class RestApiAttachmentResult extends RestApiImageResult {
}
