/*
 * Base of every service parameter: it keeps the request it was built from, plus an API version,
 * app number and form id that start as null and are set after construction.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.common.constant.ApiVersion;

/**
 * What a REST API service is called with: the request, and the version, app and form it is for.
 */
public class RestApiParam {

    /**
     * Final, so a parameter stays tied to the one request every subclass passes through super.
     */
    private final RestApiRequest<Map<String, Object>> request;
    private ApiVersion apiVersion;
    private String appNumber;
    private String formId;

    public RestApiParam(RestApiRequest<Map<String, Object>> request) {
        this.request = request;
    }

    public RestApiRequest<Map<String, Object>> getRequest() {
        return request;
    }

    public void setApiVersion(ApiVersion apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    /**
     * Read from this object's own field, not from the request; nothing here copies the request's
     * form id into it.
     */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
