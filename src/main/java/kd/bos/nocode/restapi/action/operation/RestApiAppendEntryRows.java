/*
 * Builds an append-entry-rows parameter from the request and the row list held in the inherited
 * dataPair, then hands it to the dispatch helper, which picks the service by the simple name of
 * AppendEntryRowsRestApiService.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.AppendEntryRowsRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiAppendEntryRowsParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

public class RestApiAppendEntryRows extends AbstractEntryRestApiOperation<RestApiSaveResult> {

  public RestApiAppendEntryRows(final RestApiRequest<Map<String, Object>> request) {
    super(request);
  }

  @Override
  public RestApiServiceData<RestApiSaveResult> invoke() {
    // The rows come from the value side of the inherited dataPair rather than from requestData, so
    // whatever the base class put there is what gets appended.
    final List<Map<String, Object>> dataList = dataPair.getValue();
    final RestApiAppendEntryRowsParam param = new RestApiAppendEntryRowsParam(request);
    param.setApiVersion(request.getApiVersion());
    param.setAppNumber(request.getAppNumber());
    param.setFormId(request.getFormId());
    param.setDataList(dataList);
    // The service is looked up by the interface's simple name string, so renaming that interface
    // changes the lookup key.
    return (RestApiServiceData<RestApiSaveResult>) DispatchApiServiceHelper.invokeApiService(
        AppendEntryRowsRestApiService.class.getSimpleName(), param);
  }
}
