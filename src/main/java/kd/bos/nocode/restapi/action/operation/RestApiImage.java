/*
 * Uploads an image. It reads the nested "data" map of the request body and copies the file bytes
 * and name, plus the app id, form id, action and thumbnail setting, into an image parameter. It
 * dispatches the parameter by ImageRestApiService's simple name and logs the parameter and the
 * response at debug level.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.ImageRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiImageParam;
import kd.bos.nocode.restapi.api.result.RestApiImageResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

public class RestApiImage extends AbstractEntryRestApiOperation<RestApiImageResult> {

  private static final Log log = LogFactory.getLog(RestApiImage.class);

  public RestApiImage(final RestApiRequest<Map<String, Object>> request) {
    super(request);
  }

  @Override
  public RestApiServiceData<RestApiImageResult> invoke() {
    final RestApiImageParam param = new RestApiImageParam(request);
    // A missing "data" map or "file" entry throws NullPointerException here, before any service
    // call.
    final Map<String, Object> data = (Map<String, Object>) requestData.get("data");
    RestApiFile fileInfo = (RestApiFile) data.get("file");
    param.setFileData(fileInfo.getFileData());
    param.setApiVersion(request.getApiVersion());
    // String.valueOf makes an absent appid, fid or action the text "null" rather than a null
    // reference.
    param.setAppNumber(String.valueOf(data.get("appid")));
    param.setFormId(String.valueOf(data.get("fid")));
    param.setFilename(fileInfo.getFileName());
    param.setAction(String.valueOf(data.get("action")));

    // thumbParam is cast, not converted, so an absent key stays null and a non-string value throws
    // ClassCastException; unlike the attachment upload, no tempstorage flag is read.
    param.setThumbParam((String) data.get("thumbParam"));

    // toString is called eagerly, so the text is built even when debug logging is off.
    log.debug("image param: {}", param.toString());
    RestApiServiceData<RestApiImageResult> response = (RestApiServiceData<RestApiImageResult>) DispatchApiServiceHelper
        .invokeApiService(ImageRestApiService.class.getSimpleName(), param);
    log.debug("image response: {}", response);
    return response;
  }

}
