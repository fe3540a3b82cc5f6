package kd.bos.nocode.restapi.api.result;

import java.util.HashMap;
import java.util.Map;

import kd.bos.nocode.restapi.common.constant.HttpStatus;

/**
 * The response part of a service's answer: its data, the headers to send and the HTTP status.
 */
public class RestApiResponse<T> {

    private T data;
    /**
     * Headers start empty; callers add to the returned map directly.
     */
    private Map<String, String> responseHeaders = new HashMap<>(4);
    /**
     * Final, so every response reports 200.
     */
    private final int httpStatus = HttpStatus.OK.getStatusCode();

    public RestApiResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
