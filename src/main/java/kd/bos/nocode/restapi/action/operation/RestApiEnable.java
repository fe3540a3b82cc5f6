/*
 * Enables records by giving RestApiStatusConvert its two hooks: the ENABLE operation type and the
 * EnableRestApiService interface, from which the parent drives the rest of the flow.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.nocode.restapi.api.BaseFilterRestApiService;
import kd.bos.nocode.restapi.api.EnableRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.OperationType;

public class RestApiEnable extends RestApiStatusConvert {

  public RestApiEnable(final RestApiRequest<Map<String, Object>> request) {
    super(request);
  }

  @Override
  protected OperationType getOpType() {
    return OperationType.ENABLE;
  }

  @Override
  protected Class<? extends BaseFilterRestApiService<RestBaseFilterParam, RestBaseFilterResult>> getApiServiceClass() {
    // This must stay paired with getOpType, because returning another service class while the type
    // stays ENABLE would mix two operations.
    return EnableRestApiService.class;
  }

}
