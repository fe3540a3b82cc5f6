/*
 * Writes a result object either to the thread's current response or to a given response.
 */
package kd.bos.nocode.restapi.servlet.result;

import javax.servlet.http.HttpServletResponse;

/**
 * 结果处理handler
 */
public interface ResultHandler {
    void handleResult(Object resultData);
    
    void handleResult(Object resultData,HttpServletResponse resp);
}
