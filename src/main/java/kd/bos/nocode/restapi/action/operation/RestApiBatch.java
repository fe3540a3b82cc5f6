/*
 * Forwards a batch request. It copies the schema id, filter, query filter, search text, order,
 * operation name and field list from the request body into a batch parameter, then adds the
 * request's version, form id and app number. It dispatches the parameter to the service registered
 * under BatchRestApiService's simple name and logs both the parameter and the response at debug
 * level.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.BatchRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.result.RestApiBatchResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

public class RestApiBatch extends AbstractEntryRestApiOperation<RestApiBatchResult> {

  private static final Log log = LogFactory.getLog(RestApiBatch.class);

  public RestApiBatch(final RestApiRequest<Map<String, Object>> request) {
    super(request);
  }

  @Override
  public RestApiServiceData<RestApiBatchResult> invoke() {
    final RestApiBatchParam param = new RestApiBatchParam(request);
    // Each body value is cast, not converted: an absent key gives null, while a value of another
    // type, such as a number under "filter", throws ClassCastException.
    param.setSchemaId((String) requestData.get("schemaId"));
    param.setFilter((String) requestData.get("filter"));
    param.setQueryFilter((String) requestData.get("queryFilter"));
    param.setSearch((String) requestData.get("search"));
    param.setOrderBy((String) requestData.get("orderBy"));
    param.setOperation((String) requestData.get("operation"));
    // The list cast is unchecked, so a list holding non-strings passes here and fails only where
    // its elements are read as String.
    param.setFields((List<String>) requestData.get("fields"));
    param.setApiVersion(request.getApiVersion());
    param.setFormId(request.getFormId());
    param.setAppNumber(request.getAppNumber());
    // The logged content depends on the parameter's toString; the response is logged the same way
    // after dispatch.
    log.debug("batch service param: {}", param);
    RestApiServiceData<RestApiBatchResult> response = (RestApiServiceData<RestApiBatchResult>) DispatchApiServiceHelper
        .invokeApiService(BatchRestApiService.class.getSimpleName(), param);
    log.debug("batch service response: {}", response);
    return response;

  }
}
