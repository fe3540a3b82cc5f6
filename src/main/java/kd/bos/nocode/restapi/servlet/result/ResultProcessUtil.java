/*
 * Turns a service call's outcome into the thread's RestApiResult and writes it to the response.
 * processResult copies headers, data, status, error code, message, HTTP status and trace id from
 * the service data into the context result. processResultHandler then picks a stream or a JSON
 * writer. processException first hands the stored exception to RestApiExceptionUtil and then
 * writes whatever result the context already holds. All of this reads the RestApiContext bound to
 * the current thread.
 */
package kd.bos.nocode.restapi.servlet.result;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiServiceResult;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.ParameterHelper;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;
import kd.bos.nocode.restapi.servlet.utils.ApiUtil;
import kd.bos.nocode.restapi.servlet.utils.RestApiExceptionUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 结果转化为输出参数
 *
 */
public class ResultProcessUtil {
	private ResultProcessUtil() {
		
	}

    /**
     * Starts from JSON. The octet-stream Accept check comes first and wins over Content-Type, and
     * every other case ends in JSON.
     */
    public static void processResultHandler(String contentType, Object resultData,HttpServletResponse resp) {
        ResultHandler resultHandler = new JsonResultHandler();
        if(ApiUtil.isAcceptType("application/octet-stream")) {
        	resultHandler = new StreamResultHandler();
        } else if(ApiUtil.isContentType("application/json", contentType)) {
            resultHandler = new JsonResultHandler();
        }
        resultHandler.handleResult(resultData,resp);
    }
    
    /**
	 * 结果写入到返回数据(response)中
	 */
	public static void processResult(RestApiServiceData<RestApiServiceResult> apiServiceData,HttpServletRequest req) {
		Map<String,String> respHeaders = null;
		if (apiServiceData!=null && apiServiceData.getResponse() != null) {
			respHeaders = apiServiceData.getResponse().getResponseHeaders();
			// 设置Response Header
			ParameterHelper.setResponseHeaders(RestApiContext.getResponse(),respHeaders);
			Object data = apiServiceData.getResponse().getData();

			RestApiResult contextResult = RestApiContext.getResult();
			RestApiContext.getContext().setModelTimeCost(apiServiceData.getModelTimeCost());
			contextResult.setData(data);
			contextResult.setStatus(apiServiceData.isStatus());
			String errorCode = apiServiceData.getErrorCode();
			String message = apiServiceData.getMessage();

			// A successful call can still carry per-record failures: when getMessage finds any,
			// the code becomes ERROR while the status stays true.
			if (apiServiceData.isStatus()) {
				errorCode = RestApiErrorCode.OK.getStatusCode();
				message = getMessage(data);
				if(StringUtils.isNotBlank(message)) {
					errorCode = RestApiErrorCode.ERROR.getStatusCode();
				}
			}
			// A failed call keeps its own code and message unless the code is empty; in that case
			// ERROR and the per-record message are used instead.
			if (!apiServiceData.isStatus()) {
				if(StringUtil.isEmpty(errorCode)) {
					errorCode = RestApiErrorCode.ERROR.getStatusCode();
					message = getMessage(data);
				}
			}
			contextResult.setErrorCode(errorCode);

			// The stack text is used only when no message exists yet. An empty string from
			// getMessage counts as a message and keeps the stack text out.
			if (!apiServiceData.isStatus() && apiServiceData.getStack() != null) {
				String stackMsg = RestApiExceptionUtil.getExceptionMessage(apiServiceData.getStack());
				if(message == null) {
					message = "Error occurred,Reason:"+stackMsg;
				}
			}
			contextResult.setMessage(message);
			// 还未设置Http状态码
			if (ApiStreamUtil.getStatus() < HttpStatus.BAD_REQUEST.getStatusCode() ) {
				// 状态码设置
				int httpStatus = apiServiceData.getResponse().getHttpStatus();
				ApiStreamUtil.sendStatus(httpStatus);
			}

			contextResult.setTraceId(RequestContext.get().getTraceId());
		}

		// With a null apiServiceData the block above is skipped and the context's existing result
		// is written. A missing request gives an empty Content-Type, which leaves the choice to
		// the Accept check or to JSON.
		final String contentType = RestApiContext.getRequest() == null ? "" : RestApiContext.getRequest().getHeader("Content-Type");
		processResultHandler(contentType, RestApiContext.getResult(),RestApiContext.getResponse());
	}

	/**
	 * Joins the errors of each item whose bill status is false. An item with a non-zero index
	 * becomes "第N条表单记录：" followed by its errors, with trailing 。 stripped and joined by "，". An
	 * item with index 0 just joins its errors. Items are separated by "；". For example, index 2
	 * with errors ["缺少字段。","超长"] gives "第2条表单记录：缺少字段，超长". Data that is not a filter result, or an
	 * empty list, gives "".
	 */
	private static String getMessage(Object data) {
		if (data instanceof RestBaseFilterResult) {
			List<RestBaseFilterItemData> result = ((RestBaseFilterResult) data).getResult();
			if (result!=null && !result.isEmpty()) {
				return result.stream().filter(r->!r.isBillStatus()).map(r->{
					if (r.getBillIndex()!=0) {
						List<String> errors = r.getErrors();
						String errorMessage = errors.stream().map(e->e.replaceAll("。*$", "")).collect(Collectors.joining("，"));
						return String.format("第%s条表单记录：%s",r.getBillIndex(),errorMessage);
					} else {
						return String.join("，", r.getErrors());
					}
				}).collect(Collectors.joining("；"));
			}
		}
		return "";
	}

	public static void processException(HttpServletRequest req) {
		Throwable exception = RestApiContext.getContext().getException();
		RestApiExceptionUtil.handleException(exception,req);
		processResult(null,req);
	}
}
