/*
 * Serializes a result to JSON and writes it as application/json, either to the thread's response
 * or to a given one.
 */
package kd.bos.nocode.restapi.servlet.result;

import javax.servlet.http.HttpServletResponse;

import kd.bos.nocode.restapi.common.util.JsonUtil;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;

public class JsonResultHandler implements ResultHandler {

    @Override
    public void handleResult(Object resultData) {
        HttpServletResponse resp = RestApiContext.getResponse();
        handleResult(resultData,resp);
    }

    @Override
    public void handleResult(Object resultData,HttpServletResponse resp) {
        String json = JsonUtil.format(resultData);
        // Records the JSON as the context's output parameter, cut to 2000 characters, before the
        // full text is written.
        RestApiContext.setOutputParameter(json);
        ApiStreamUtil.writeData(json, resp, "application/json");
    }

}
