// Stand-in for the host platform's action helpers: write a text or JSON answer to the response in
// UTF-8.
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ActionUtil {

    public static void writeResponseResult(HttpServletResponse response, String result) throws IOException {
        write(response, "text/html;charset=UTF-8", result);
    }

    public static void writeResponseJson(HttpServletResponse response, CharSequence json) throws IOException {
        write(response, "application/json;charset=UTF-8", json);
    }

    private static void write(HttpServletResponse response, String contentType, CharSequence text) throws IOException {
        response.setContentType(contentType);
        Writer writer = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
        writer.append(text == null ? "" : text);
        writer.flush();
    }
}
