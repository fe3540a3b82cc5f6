/*
 * Runs the audit operation for a form. validator rejects a form whose loaded operation metadata
 * has no audit entry. invoke then builds an audit parameter from the request's version, app number
 * and form id and sends it to the dispatch helper, keyed by AuditRestApiService's simple name.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.AuditRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiAuditParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

public class RestApiAudit extends AbstractEntryRestApiOperation<RestBaseFilterItemData> {

  public RestApiAudit(final RestApiRequest<Map<String, Object>> request) {
    super(request);
  }

  @Override
  public void validator() {
    // Unlike delete, which skips the check when a special form id loads no operations, a missing
    // audit operation always throws.
    if (operations == null || operations.getAudit() == null) {
      // The message template is loaded through ResManager, and the form id fills its %s
      // placeholder.
      throw new RestApiException(
          ResManager.loadKDString("%s 业务对象未配置审核操作", "ApiAudit_0", "", getFormId()));
    }
  }

  @Override
  public RestApiServiceData<RestBaseFilterItemData> invoke() {
    final RestApiAuditParam param = new RestApiAuditParam(request);
    param.setApiVersion(request.getApiVersion());
    param.setAppNumber(request.getAppNumber());
    param.setFormId(request.getFormId());
    // The cast is unchecked: the dispatched service has to return data whose payload is a
    // RestBaseFilterItemData, or the mismatch only shows where a caller reads the payload.
    return (RestApiServiceData<RestBaseFilterItemData>) DispatchApiServiceHelper.invokeApiService(
        AuditRestApiService.class.getSimpleName(), param);
  }

}
