package kd.bos.nocode.restapi.common.constant;

/**
 * HTTP status codes the REST API sends.
 */
public enum HttpStatus {
    /**
     * OK's 200 is the status every RestApiResponse reports.
     */
    OK(200),
    BAD_REQUEST(400),
    TOO_MANY_REQUESTS_429(429);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
