/*
 * Holds one REST request as the services see it. Everything but filter and ids is fixed by the
 * constructor, while those two stay settable so a later step can record which records the request
 * selects. T is the type of the parsed body; RestApiParam keeps requests whose body is a map of
 * names to values.
 */
package kd.bos.nocode.restapi.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.common.constant.ApiVersion;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.constant.OperationType;

/**
 * A REST API request as the servlet reads it: URLs, query string, operation, method, version, app,
 * form, body data, headers, filter text and the selected ids.
 */
public class RestApiRequest<T> {

    /**
     * The whole URL; url below keeps only its API part.
     */
    private final String fullUrl;
    private final String url;
    /**
     * Query parameters by name; as a map it holds one value per name.
     */
    private final Map<String, String> httpQueryString;
    private final OperationType operationType;
    private final HttpMethod httpMethod;
    private final ApiVersion apiVersion;
    private final String appNumber;
    private final String formId;
    private final T data;
    private final Map<String, String> requestHeaders;
    /**
     * Not final, so setFilter may replace the value given to the constructor.
     */
    private String filter;
    /**
     * Starts as an empty list, so getIds returns null only if setIds is given null.
     */
    private List<String> ids = new ArrayList<>(0);

    /**
     * Takes every field but ids, which only setIds changes.
     */
    public RestApiRequest(String fullUrl, String url, Map<String, String> httpQueryString, OperationType operationType,
            HttpMethod httpMethod, ApiVersion apiVersion, String appNumber, String formId, T data,
            Map<String, String> requestHeaders, String filter) {
        this.fullUrl = fullUrl;
        this.url = url;
        this.httpQueryString = httpQueryString;
        this.operationType = operationType;
        this.httpMethod = httpMethod;
        this.apiVersion = apiVersion;
        this.appNumber = appNumber;
        this.formId = formId;
        this.data = data;
        this.requestHeaders = requestHeaders;
        this.filter = filter;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    /**
     * The API part of the URL, after "/nocode", e.g. "/v2/app1/form1".
     */
    public String getUrl() {
        return url;
    }

    public Map<String, String> getHttpQueryString() {
        return httpQueryString;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public ApiVersion getApiVersion() {
        return apiVersion;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getFormId() {
        return formId;
    }

    public T getData() {
        return data;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public String getFilter() {
        return filter;
    }

    public List<String> getIds() {
        return ids;
    }

    /**
     * Replaces the list instead of adding to it, and keeps the list passed in.
     */
    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
