package kd.bos.nocode.restapi.api.result;

/**
 * A service's answer: its response, whether it succeeded, the error code, message and exception
 * when it did not, and the time the service took.
 */
public class RestApiServiceData<T> {

    private RestApiResponse<T> response;
    private boolean status;
    private String errorCode;
    private String message;
    private Throwable stack;
    private int modelTimeCost;

    /**
     * Builds a success answer around a 200 response; errorCode, message and stack stay null and
     * modelTimeCost 0.
     */
    public static <T> RestApiServiceData<T> ofTrue(T data) {
        RestApiServiceData<T> serviceData = new RestApiServiceData<>();
        serviceData.status = true;
        serviceData.response = new RestApiResponse<>(data);
        return serviceData;
    }

    public RestApiResponse<T> getResponse() {
        return response;
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getStack() {
        return stack;
    }

    public int getModelTimeCost() {
        return modelTimeCost;
    }
}
