/*
 * Writes a RestApiResult as a file body, chosen when the client accepts application/octet-stream.
 * A successful result whose data is a RestApiFile is sent as that file. A failed, empty or wrongly
 * typed result becomes a text file named errorFile.txt that holds the error, sent with status 400
 * unless an error status is already set. The file's download flag picks
 * ApiStreamUtil.downloadAttachment or openAttachment.
 */
package kd.bos.nocode.restapi.servlet.result;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;

public class StreamResultHandler implements ResultHandler {

    @Override
    public void handleResult(Object resultData) {
        HttpServletResponse resp = RestApiContext.getResponse();
        handleResult(resultData, resp);
    }

    @Override
    public void handleResult(Object resultData, HttpServletResponse resp) {
        RestApiFile fileResult = new RestApiFile("errorFile.txt", "text/plain", true, new byte[]{});
        String errorCode = "ErrorCode:";
        String errMsg = "";
        // A failed result with code E1 and message "bad" produces "ErrorCode:E1, Message:bad".
        if (resultData != null && !((RestApiResult)resultData).isStatus()) {
            RestApiResult result = (RestApiResult)resultData;
            errMsg = errorCode+result.getErrorCode()+", Message:"+result.getMessage();
        } else if(resultData != null && ((RestApiResult)resultData).getData() != null) {
            Object data = ((RestApiResult)resultData).getData();
            if(!(data instanceof RestApiFile)) {
                errMsg = errorCode + RestApiErrorCode.HTTP_BAD_REQUEST.getStatusCode()+", CustomApiResult must be instance of RestApiFile.";
            } else {
                errMsg = "";
                fileResult = (RestApiFile)data;
            }
        } else {
            errMsg = errorCode + RestApiErrorCode.HTTP_BAD_REQUEST.getStatusCode()+" , CustomApiResult cannot be null.";
        }

        // Any error text is encoded as UTF-8 and always sent as a downloaded text/plain file.
        if(!StringUtil.isEmpty(errMsg)) {
            int httpStatus = HttpStatus.BAD_REQUEST.getStatusCode();
            if (ApiStreamUtil.getStatus() < HttpStatus.BAD_REQUEST.getStatusCode() ) {
                ApiStreamUtil.sendStatus(httpStatus);
            }
            byte[] errorData = errMsg.getBytes(StandardCharsets.UTF_8);
            fileResult = new RestApiFile("errorFile.txt", "text/plain", true, errorData);
        }
        try {
			if(fileResult.isDownload()) {
				ApiStreamUtil.downloadAttachment(fileResult, resp);
			} else {
				ApiStreamUtil.openAttachment(fileResult, resp);
			}
		} catch (Exception ex) {
			throw new RestApiException(ex);
		}
    }

}
