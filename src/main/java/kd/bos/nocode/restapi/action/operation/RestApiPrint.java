/*
 * Sends a print request to the service registered under PrintRestApiService's simple name, passing
 * a print parameter built only from the request.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.PrintRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.result.RestApiPrintResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

public class RestApiPrint extends AbstractEntryRestApiOperation<RestApiPrintResult> {

  /**
   * The constructor is protected, so RestApiExecute can build this class from within the package,
   * while code elsewhere needs a subclass.
   */
  protected RestApiPrint(final RestApiRequest<Map<String, Object>> request) {
    super(request);
  }

  @Override
  public RestApiServiceData<RestApiPrintResult> invoke() {
    // Unlike the other operations, no version, app number or form id is set here; the parameter
    // holds only what its request constructor reads.
    RestApiPrintParam param = new RestApiPrintParam(request);
    return (RestApiServiceData<RestApiPrintResult>) DispatchApiServiceHelper
        .invokeApiService(PrintRestApiService.class.getSimpleName(), param);
  }
}
