/*
 * Disables records by giving RestApiStatusConvert its two hooks: the DISABLE operation type and
 * the DisableRestApiService interface, from which the parent drives the rest of the flow.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.nocode.restapi.api.BaseFilterRestApiService;
import kd.bos.nocode.restapi.api.DisableRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.OperationType;

public class RestApiDisable extends RestApiStatusConvert {

  public RestApiDisable(final RestApiRequest<Map<String, Object>> request) {
    super(request);
  }

  @Override
  protected OperationType getOpType() {
    return OperationType.DISABLE;
  }

  @Override
  protected Class<? extends BaseFilterRestApiService<RestBaseFilterParam, RestBaseFilterResult>> getApiServiceClass() {
    // This must stay paired with getOpType, because returning another service class here while the
    // type stays DISABLE would mix two operations.
    return DisableRestApiService.class;
  }

}
