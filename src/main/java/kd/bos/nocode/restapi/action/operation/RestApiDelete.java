/*
 * Deletes records of a form. validator checks that a delete operation is configured, and invoke
 * passes the version, app number and form id to the delete service through the dispatch helper.
 * initData is overridden so that dataPair carries no rows for this operation.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

public class RestApiDelete extends AbstractEntryRestApiOperation<RestApiDeleteResult> {

  public RestApiDelete(final RestApiRequest<Map<String, Object>> request) {
    super(request);
  }

  @Override
  public void validator() {
    // Three cases pass: operations is null, a delete entry exists, or isSysFormId() is true. Only
    // a loaded operation set without delete, for a form where isSysFormId() is false, throws.
    if (operations != null && operations.getDelete() == null && !isSysFormId()) {
      throw new RestApiException(
          ResManager.loadKDString("%s 业务对象未配置删除操作", "ApiDelete_0", "", getFormId()));
    }
  }

  @Override
  public RestApiServiceData<RestApiDeleteResult> invoke() {
    final RestApiDeleteParam param = new RestApiDeleteParam(request);
    param.setApiVersion(request.getApiVersion());
    param.setAppNumber(request.getAppNumber());
    param.setFormId(request.getFormId());
    return (RestApiServiceData<RestApiDeleteResult>) DispatchApiServiceHelper.invokeApiService(
        DeleteRestApiService.class.getSimpleName(), param);
  }

  @Override
  protected Pair<Boolean, List<Map<String, Object>>> initData() {
    // This replaces the inherited data extraction: dataPair holds FALSE and an immutable empty
    // list, so anything that tries to add to that list throws UnsupportedOperationException.
    return new Pair<>(Boolean.FALSE, Collections.emptyList());
  }

}
