package kd.bos.nocode.restapi.common.result;

/**
 * What a REST API call answers, written to the client as JSON: data, status, error code, message
 * and the trace id of the request.
 */
public class RestApiResult {

    private Object data;
    /**
     * A new result reports success until fail is called or the status is set.
     */
    private boolean status = true;
    private String errorCode;
    private String message;
    private String traceId;

    /**
     * Status, message and code are set together so a failure never carries the code of an earlier
     * one. The data is left as it was.
     */
    public void fail(String message, String errorCode) {
        this.status = false;
        this.message = message;
        this.errorCode = errorCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
