/*
 * Turns a thrown exception into the current request's shared RestApiResult. The message comes from
 * the exception chain, the error code from the first RestApiException or KDException found, and
 * the HTTP status from the exception kind; the request's trace id is added last. Cause chains are
 * walked at most CAUSE_DEPTH (50) steps, so a cyclic chain cannot loop forever.
 */
package kd.bos.nocode.restapi.servlet.utils;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

public class RestApiExceptionUtil {

    private static Log log = LogFactory.getLog(RestApiExceptionUtil.class);

    private static final int CAUSE_DEPTH = 50;

    private RestApiExceptionUtil() {}

    public static String getExceptionMessage(Throwable ex) {
        if (ex == null) {
            return "";
        }

        int count = 0;

        // Reflection wrappers are unwrapped first, then causes are walked; a RestApiException with
        // a non-empty message stops the walk and supplies the message, otherwise the deepest cause
        // reached does, and its message may be null.
        while (ex instanceof InvocationTargetException && count++ < CAUSE_DEPTH) {
            ex = ((InvocationTargetException) ex).getTargetException();
        }

        count = 0;

        while (ex.getCause() != null && (count++ < CAUSE_DEPTH)) {
            if (ex instanceof RestApiException && !StringUtil.isEmpty(ex.getMessage())) {
                break;
            }
            ex = ex.getCause();
        }

        return ex.getMessage();
    }

    public static String getExceptionStackInfo(Throwable ex) {
        if (ex == null) {
            return "";
        }

        int count = 0;

        while (ex.getCause() != null && (count++ < CAUSE_DEPTH)) {
            ex = ex.getCause();
        }

        // The returned text holds only a comma-led TraceId label with the current request's trace
        // id.
        StringBuilder sb = new StringBuilder();

        sb.append(",TraceId：")
          .append(RequestContext.get().getTraceId());

        return sb.toString();
    }

    public static RestApiResult handleException(Throwable exception, HttpServletRequest req) {
        String errMsg = getExceptionMessage(exception);

        // Status stays 200 for RestApiException and KDException; only the throttling and unknown
        // branches change it.
        int httpCode = HttpStatus.OK.getStatusCode();
        boolean isArmorEx = isException(exception, "ArmorException");
        RestApiResult result = RestApiContext.getResult();

        if (exception instanceof RestApiException) {

            String errorCode = ((RestApiException)exception).getCode();

            if (StringUtil.isEmpty(errorCode)) {
                errorCode = RestApiErrorCode.ERROR.getStatusCode();
            }

            result.fail(errMsg, errorCode);
        } else if (exception instanceof KDException) {
            Throwable cause = exception.getCause();
            int step = 0;

            // Takes the code of the first RestApiException in the cause chain; the message still
            // comes from getExceptionMessage.
            while (cause != null && (step++ < CAUSE_DEPTH)) {
                if (!(cause instanceof RestApiException)) {
                    cause = cause.getCause();
                    continue;
                }
                String errorCode = ((RestApiException)cause).getCode();

                if (StringUtil.isEmpty(errorCode)) {
                    errorCode = RestApiErrorCode.ERROR.getStatusCode();
                }

                result.fail(errMsg, errorCode);
                break;
            }

            // Falls back to the KDException's own code only if the result has no error code after
            // the chain search.
            if (StringUtil.isEmpty(result.getErrorCode())) {
                String errorCode = ((KDException)exception).getErrorCode().getCode();
                result.fail(errMsg, errorCode);
            }
        } else if (isArmorEx) {
            // Any exception whose canonical class name contains ArmorException lands here with
            // HTTP 429.
            httpCode = HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode();
            String errorCode = String.valueOf(HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode());
            result.fail("Too many request, Flow Limit is exceed.", errorCode);
        } else {
            // Unrecognised exceptions are logged at debug level and reported as HTTP 400 with the
            // internal-error code.
            log.debug("RestApi-" + errMsg, exception);
            httpCode = HttpStatus.BAD_REQUEST.getStatusCode();
            String errorCode = RestApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode();
            result.fail(errMsg, errorCode);
        }

        // A status already at 400 or above is kept; with no response, getStatus gives 0 and
        // sendStatus does nothing.
        if (ApiStreamUtil.getStatus() < HttpStatus.BAD_REQUEST.getStatusCode()) {
            ApiStreamUtil.sendStatus(httpCode);
        }

        result.setTraceId(RequestContext.get().getTraceId());

        return result;
    }

    public static boolean isException(Throwable e, String exceptionName) {
        if (e == null) {
            return false;
        }

        return e.getClass().getCanonicalName().contains(exceptionName);
    }

}
