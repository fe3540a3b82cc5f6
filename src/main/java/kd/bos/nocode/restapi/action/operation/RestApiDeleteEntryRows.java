/*
 * Deletes entry rows. It takes the row maps from the inherited dataPair, packs them with the
 * request's version, app number and form id into a delete-entry-rows parameter, and dispatches it
 * by DeleteEntryRowsRestApiService's simple name.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.DeleteEntryRowsRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiDeleteEntryRowsParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

public class RestApiDeleteEntryRows extends AbstractEntryRestApiOperation<Object> {

  public RestApiDeleteEntryRows(final RestApiRequest<Map<String, Object>> request) {
    super(request);
  }

  @Override
  public RestApiServiceData<Object> invoke() {
    final List<Map<String, Object>> dataList = dataPair.getValue();
    final RestApiDeleteEntryRowsParam param = new RestApiDeleteEntryRowsParam(request);
    param.setApiVersion(request.getApiVersion());
    param.setAppNumber(request.getAppNumber());
    param.setFormId(request.getFormId());
    param.setDataList(dataList);
    // The payload type is Object, so callers get whatever the service returns, with no typed view
    // of the result.
    return (RestApiServiceData<Object>) DispatchApiServiceHelper.invokeApiService(
        DeleteEntryRowsRestApiService.class.getSimpleName(), param);
  }
}
