// Stand-in for the host platform's file service: keeps files under the folder the system property
// "nocode.file.dir" names (default: nocode-files in the temp folder); a stored file's URL is the
// server address with "/files/" and the file's path, its name URL-encoded (`mvn jetty:run` serves that
// folder there).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import kd.bos.url.UrlService;

public class FileService {

    private static final String URL_PART = "/files/";

    private static Path folder() {
        return Paths.get(System.getProperty("nocode.file.dir", System.getProperty("java.io.tmpdir") + "/nocode-files"));
    }

    /** Stores the bytes under a new folder of their own; answers the stored file's URL. */
    public static String upload(String fileName, byte[] data) {
        String name = Paths.get(fileName).getFileName().toString();
        String path = UUID.randomUUID().toString().replace("-", "") + "/";
        try {
            Path file = folder().resolve(path + name);
            Files.createDirectories(file.getParent());
            Files.write(file, data);
            return UrlService.getDomainContextUrl() + URL_PART + path + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes of the file stored at the URL upload answered. */
    public static byte[] read(String url) {
        try {
            Path file = folder().resolve(URLDecoder.decode(url.substring(url.lastIndexOf(URL_PART) + URL_PART.length()), "UTF-8")).normalize();
            if (!file.startsWith(folder().normalize())) {
                throw new IllegalArgumentException(url);
            }
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
