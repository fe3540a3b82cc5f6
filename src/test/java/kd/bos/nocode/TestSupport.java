package kd.bos.nocode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.NoCodeDesignerExample;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.restapi.servlet.NoCodeServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Setup the tests share: one Jetty for the run with the servlet mounted as web.xml mounts it
 * (/ierp/nocode/*) and stored files served under /ierp/files as `mvn jetty:run` serves them; HTTP calls
 * to it; forms saved through the designer example.
 */
public final class TestSupport {

    /** http://localhost:{port}/ierp/nocode */
    public static final String BASE = start();

    private TestSupport() {
    }

    /**
     * Runs once, from the static initializer of BASE, so every test class in the JVM shares one
     * server.
     */
    private static String start() {
        try {
            Path files = Files.createTempDirectory("nocode-files");
            // Set before the server starts so stored files land in the directory /ierp/files
            // serves.
            System.setProperty("nocode.file.dir", files.toString());
            QueuedThreadPool threads = new QueuedThreadPool();
            // Daemon threads let the JVM exit without stopping the server.
            threads.setDaemon(true);
            Server server = new Server(threads);
            // A connector without a port binds a free one, known only after start.
            server.addConnector(new ServerConnector(server));
            ServletContextHandler context = new ServletContextHandler();
            context.setContextPath("/ierp");
            context.addServlet(NoCodeServlet.class, "/nocode/*");
            ContextHandler fileContext = new ContextHandler("/ierp/files");
            fileContext.setResourceBase(files.toString());
            fileContext.setHandler(new ResourceHandler());
            // Both contexts share the /ierp prefix; /ierp/files requests go to the resource
            // handler.
            server.setHandler(new ContextHandlerCollection(fileContext, context));
            server.start();
            String root = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ierp";
            System.setProperty("domain.contextUrl", root);
            return root + "/nocode";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An HTTP answer: its status and body. */
    public static final class Reply {
        public final int status;
        public final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() {
            return JSON.parseObject(text());
        }
    }

    public static Reply get(String path) throws IOException {
        return send(path, null);
    }

    /** A POST of the JSON (single quotes allowed) with the headers given as name, value pairs. */
    public static Reply post(String path, String json, String... headers) throws IOException {
        // Content-Type comes first; setRequestProperty replaces earlier values, so a caller's own
        // Content-Type wins.
        String[] all = new String[headers.length + 2];
        all[0] = "Content-Type";
        all[1] = "application/json";
        System.arraycopy(headers, 0, all, 2, headers.length);
        // Parsing and printing again turns single-quoted input into standard JSON.
        return send(path, JSON.parse(json).toString().getBytes(StandardCharsets.UTF_8), all);
    }

    /** A GET (no body) or a POST of the body to the path under BASE, or to a full URL. */
    public static Reply send(String path, byte[] body, String... headers) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : BASE + path).openConnection();
        // Headers must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            con.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // Writing a body makes HttpURLConnection send a POST.
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        int status = con.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // At status 400 or above the error stream is read, which may be null; try-with-resources
        // accepts null, and the loop checks it.
        try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream; requiring > 0 also stops on 0.
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new Reply(status, out.toByteArray());
    }

    /** The designer example's sample bill (samples/sales-order.json) under the number. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> sample(String number) throws IOException {
        Map<String, Object> sample = JSON.parseObject(new String(Files.readAllBytes(Paths.get("samples/sales-order.json")),
                StandardCharsets.UTF_8));
        ((Map<String, Object>) sample.get("model")).put("id", number);
        return sample;
    }

    /** Saves the content as the designer example does, checks it saved and gives the form's id. */
    @SuppressWarnings("unchecked")
    public static String save(Map<String, Object> content) {
        Map<String, Object> result = NoCodeDesignerExample.createAndSave(content);
        assertEquals(Boolean.TRUE, result.get("success"), JSON.toJSONString(result));
        // The model id doubles as the form number, so the saved form's id is looked up by it.
        return MetadataDao.getIdByNumber((String) ((Map<String, Object>) content.get("model")).get("id"), MetaCategory.Form);
    }

    /** The sample bill saved under the number; the form's id. */
    public static String saveSample(String number) throws IOException {
        return save(sample(number));
    }
}
