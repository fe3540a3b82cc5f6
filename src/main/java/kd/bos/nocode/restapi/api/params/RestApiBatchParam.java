/*
 * Carries a batch request: the request, then the operation to run and the settings that pick,
 * search, order and limit the records, each set on its own after construction.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * Parameter of the batch service: the operation to run and how to select the records.
 */
public class RestApiBatchParam extends RestApiParam {

    private String schemaId;
    /**
     * Kept apart from queryFilter; each has its own setter and neither fills the other.
     */
    private String filter;
    private String queryFilter;
    private String search;
    private String orderBy;
    private String operation;
    /**
     * Field names; null until setFields is called.
     */
    private List<String> fields;

    public RestApiBatchParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(String queryFilter) {
        this.queryFilter = queryFilter;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    /**
     * Includes form id, operation and filter only; a value not yet set prints as "null", so a
     * param with nothing set shows "formId=null, operation=null, filter=null".
     */
    @Override
    public String toString() {
        return "RestApiBatchParam{formId=" + getFormId() + ", operation=" + operation + ", filter=" + filter + "}";
    }
}
