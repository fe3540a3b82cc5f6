/*
 * Uploads an attachment. It reads the nested "data" map from the request body and copies the file
 * bytes, file name, app id, form id, action and temp-storage flag into an attachment parameter. It
 * then calls the service implementation by reflection rather than through the dispatch helper that
 * most sibling operations use.
 */
package kd.bos.nocode.restapi.action.operation;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiAttachmentParam;
import kd.bos.nocode.restapi.api.result.RestApiAttachmentResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiFile;

public class RestApiAttachment extends AbstractEntryRestApiOperation<RestApiAttachmentResult> {

  private static final Log log = LogFactory.getLog(RestApiAttachment.class);

  public RestApiAttachment(final RestApiRequest<Map<String, Object>> request) {
    super(request);
  }

  @Override
  public RestApiServiceData<RestApiAttachmentResult> invoke() {
    final RestApiAttachmentParam param = new RestApiAttachmentParam(request);
    // A missing "data" map or "file" entry throws NullPointerException on these lines, before the
    // try block, so that failure is not wrapped in RestApiException.
    final Map<String, Object> data = (Map<String, Object>) requestData.get("data");
    RestApiFile fileInfo = (RestApiFile) data.get("file");
    param.setFileData(fileInfo.getFileData());
    param.setFilename(fileInfo.getFileName());
    param.setApiVersion(request.getApiVersion());
    // String.valueOf turns an absent key into the text "null", so appid, fid and action are never
    // null references here.
    param.setAppNumber(String.valueOf(data.get("appid")));
    param.setFormId(String.valueOf(data.get("fid")));
    param.setAction(String.valueOf(data.get("action")));
    // Only text equal to "true", ignoring case, sets temp storage; an absent key becomes "null"
    // and so gives false.
    param.setTempStorage(Boolean.parseBoolean(String.valueOf(data.get("tempstorage"))));
    try {
      // The class is loaded by name and a fresh instance is made on each call, so it must be on
      // the classpath with a public no-argument constructor and a public
      // execute(RestApiAttachmentParam) method.
      Class<?> clazz = Class.forName("kd.bos.nocode.restapi.service.sys.AttachmentRestApiServiceImpl");
      Method execute = clazz.getMethod("execute", RestApiAttachmentParam.class);
      return (RestApiServiceData<RestApiAttachmentResult>) execute
          .invoke(clazz.newInstance(), param);
    }catch (Exception e){
      // Every reflection failure becomes a RestApiException, including an exception thrown inside
      // execute, which Method.invoke wraps in InvocationTargetException.
      throw new RestApiException(e);
    }
  }
}
