package kd.bos.nocode.restapi.common.exception;

import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;

/**
 * An error of a REST API request: a message for the caller and, where known, the error code the
 * result reports.
 */
public class RestApiException extends RuntimeException {

    /**
     * Null when the error was built from a cause alone or from a format pattern; the result then
     * carries no error code.
     */
    private final String code;

    public RestApiException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public RestApiException(RestApiErrorCode code, String message) {
        super(message);
        this.code = code.getStatusCode();
    }

    public RestApiException(Throwable cause) {
        // The caller sees the cause's own message, not the "class name: message" text that
        // super(cause) would give.
        super(cause == null ? null : cause.getMessage(), cause);
        this.code = null;
    }

    /**
     * The message is a String.format pattern when arguments are given, e.g. ("[%d, %d]", 1, 10).
     */
    public RestApiException(String message, Object... args) {
        // With no arguments the message is used as it stands, so a '%' in it needs no escaping.
        super(args == null || args.length == 0 ? message : String.format(message, args));
        this.code = null;
    }

    public String getCode() {
        return code;
    }
}
