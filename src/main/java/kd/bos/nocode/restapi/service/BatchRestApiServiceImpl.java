/*
 * Runs a batch call as one single-operation request. The operation name is looked up in any case
 * among the allowed types, the query filter is ANDed onto the request filter, and the search text
 * goes into a copied query string. The rebuilt request then runs through RestApiExecute. A failed
 * run is passed back unchanged, and a successful one has its filter result items moved into a
 * batch result.
 */
package kd.bos.nocode.restapi.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.action.operation.RestApiExecute;
import kd.bos.nocode.restapi.api.BatchRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.result.RestApiBatchResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiServiceResult;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.OperationType;
import kd.bos.nocode.restapi.common.exception.RestApiException;

/**
 * The batch: runs the named operation (submit, unsubmit, audit, unaudit, enable, disable, delete)
 * as its own request through RestApiExecute, so the operation's own checks apply, over the records
 * the request's filter (and "queryFilter", both must hold), "search" text and ids select. Its
 * answer holds the operation's item for each record.
 */
public class BatchRestApiServiceImpl implements BatchRestApiService {

    /**
     * Only these operations can be batched; any other name is refused below.
     */
    private static final OperationType[] OPERATIONS = {OperationType.SUBMIT, OperationType.UNSUBMIT, OperationType.AUDIT,
            OperationType.UNAUDIT, OperationType.ENABLE, OperationType.DISABLE, OperationType.DELETE};

    @Override
    @SuppressWarnings("unchecked")
    public RestApiServiceData<RestApiBatchResult> execute(RestApiBatchParam param) {
        // Matches each operation's name in any case, so "Audit" selects AUDIT; a null operation
        // name matches nothing.
        OperationType operation = null;
        for (OperationType type : OPERATIONS) {
            if (type.getOp().equalsIgnoreCase(param.getOperation())) {
                operation = type;
            }
        }
        if (operation == null) {
            throw new RestApiException(String.format(ResManager.loadKDString("不支持批量操作 %s，可用的操作：submit、unsubmit、audit、unaudit、enable、disable、delete",
                    "BatchRestApiServiceImpl_0", RestApiServiceUtil.PROJECT), param.getOperation()));
        }
        RestApiRequest<Map<String, Object>> request = param.getRequest();
        String filter = request.getFilter();
        // Both parts are put in parentheses so an OR inside either one cannot bind across the AND:
        // "a OR b" with "c" gives "(a OR b) AND (c)".
        if (StringUtils.isNotBlank(param.getQueryFilter())) {
            filter = StringUtils.isBlank(filter) ? param.getQueryFilter() : "(" + filter + ") AND (" + param.getQueryFilter() + ")";
        }
        // A copy is made, so adding "search" does not change the original request's map.
        Map<String, String> queryString = new HashMap<>(request.getHttpQueryString());
        if (StringUtils.isNotBlank(param.getSearch())) {
            queryString.put("search", param.getSearch());
        }
        RestApiRequest<Map<String, Object>> opRequest = new RestApiRequest<>(request.getFullUrl(), request.getUrl(),
                queryString, operation, request.getHttpMethod(), request.getApiVersion(),
                request.getAppNumber(), request.getFormId(), request.getData(), request.getRequestHeaders(), filter);
        // The ids are not a constructor argument, so they are carried over separately.
        opRequest.setIds(request.getIds());
        RestApiServiceData<RestApiServiceResult> done = RestApiExecute.execute(opRequest);
        // A failed run is returned as it is; the double cast only changes its generic type, which
        // is erased at runtime.
        if (!done.isStatus()) {
            return (RestApiServiceData<RestApiBatchResult>) (RestApiServiceData<?>) done;
        }
        RestApiBatchResult result = new RestApiBatchResult();
        result.setResult(((RestBaseFilterResult) done.getResponse().getData()).getResult());
        return RestApiServiceData.ofTrue(result);
    }
}
