package kd.bos.nocode.restapi.common.constant;

/**
 * Error codes carried in the errorCode of a REST API result.
 */
public enum RestApiErrorCode {
    /**
     * Codes are strings; OK is "0", and the last two carry HTTP status numbers.
     */
    OK("0"),
    ERROR("1"),
    HTTP_BAD_REQUEST("400"),
    HTTP_INTERNAL_ERROR("500");

    private final String statusCode;

    RestApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
