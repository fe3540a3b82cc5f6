/*
 * Writes HTTP responses for the REST API layer. It sets the status on the response bound to
 * RestApiContext, writes text bodies as UTF-8, and sends file bytes either with a plain filename
 * header or as a forced download. It also reads uploaded file items into memory, up to a 100 MB
 * cap. The status helpers do nothing, or return 0, when no response is bound to the current
 * context.
 */
package kd.bos.nocode.restapi.servlet.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.common.util.IOUtil;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

import org.apache.commons.fileupload.FileItem;

public class ApiStreamUtil {

    private ApiStreamUtil() {}

    /**
     * Does nothing when no response is bound; any exception from setStatus is rethrown wrapped in
     * RestApiException.
     */
    public static void sendStatus(int statusCode) {
        HttpServletResponse resp = RestApiContext.getResponse();
        try{
            if (resp != null) {
                resp.setStatus(statusCode);
            }
        }catch(Exception ex) {
            throw new RestApiException(ex);
        }
    }

    /**
     * Returns 0 when no response is bound, which callers comparing against 400 treat as a
     * non-error status.
     */
    public static int getStatus() {
        return RestApiContext.getResponse() != null ? RestApiContext.getResponse().getStatus() : 0;
    }

    /**
     * An empty data string sends Content-Length 0 and no body; otherwise the content type and
     * UTF-8 encoding are set before any bytes are written.
     */
    public static void writeData(String data, HttpServletResponse response, String contentType) {
        OutputStreamWriter writer = null;

        try {
            if (StringUtil.isEmpty(data)) {
                response.setContentLength(0);
            } else {
                response.setContentType(contentType);
                response.setCharacterEncoding("UTF-8");
                writer = getWriter(response);
                writer.write(data);
                writer.flush();
            }
        } catch (IOException ex) {
            throw new RestApiException(ex);
        } finally {
            // Runs on success and failure alike, including the empty-data case where writer is
            // still null.
            IOUtil.closeQuietly(writer);
        }
    }

    /**
     * An IOException from getOutputStream becomes a KDException with the apiIO error code, not a
     * RestApiException.
     */
    private static OutputStreamWriter getWriter(HttpServletResponse response) {
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
        }catch (IOException e) {
            throw new KDException(e, BosErrorCode.apiIO,  e.getMessage());
        }
        return writer;
    }

    public static void openAttachment(RestApiFile fileResult, HttpServletResponse response) throws IOException {
        // The file name is encoded as GB2312 and those bytes are reinterpreted as ISO-8859-1, so
        // the header string carries the raw bytes one per char.
        response.addHeader("Content-Disposition", "filename=\"" + new String(fileResult.getFileName().getBytes("gb2312"), StandardCharsets.ISO_8859_1) + "\"");
        String fileType = fileResult.getContentType();
        // Content-Type is left unset when the file carries no type.
        if(!StringUtil.isEmpty(fileType)) {
            response.setHeader("Content-Type", fileResult.getContentType());
        }
        writeStreamResponse(fileResult.getFileData(), response);
    }

    public static void downloadAttachment(RestApiFile fileResult, HttpServletResponse response) throws IOException {
        response.setHeader("Pragma", "No-cache");
        response.setDateHeader("Expires", 0L);
        response.setContentType("application/octet-stream;charset=UTF-8");
        response.setHeader("Content-disposition", "attachment;filename=\"" + new String(fileResult.getFileName().getBytes("gb2312"), StandardCharsets.ISO_8859_1) + "\"");
        writeStreamResponse(fileResult.getFileData(), response);
    }

    /**
     * Writes the whole array in one call; the stream goes to IOUtil.closeQuietly even when the
     * write throws, and the IOException still propagates.
     */
    private static void writeStreamResponse(byte[] data, HttpServletResponse resp) throws IOException {
        ServletOutputStream out = null;
        try {
            out = resp.getOutputStream();
            out.write(data);
            out.flush();
        } finally {
            IOUtil.closeQuietly(out);
        }
    }

    /**
     * 获取附件字节流（100MB）
     */
    public static byte[] getBytesByFileItem(FileItem fileItem) throws IOException {
        // The size is checked before any bytes are read: the limit is 100 * 1024 * 1024 =
        // 104857600 bytes, and a file of exactly that size is accepted.
        long size = fileItem.getSize();
        if(size > 100 * 1024 * 1024) {
            throw new RestApiException(RestApiErrorCode.HTTP_BAD_REQUEST, "The maximum allowed FileStream length is 100 MB. ");
        }
        InputStream stream = fileItem.getInputStream();
        byte[] data = IOUtil.getByteArray(stream);
        // Deletes the item's stored content only after its bytes have been copied into the array.
        fileItem.delete();
        return data;
    }

}
