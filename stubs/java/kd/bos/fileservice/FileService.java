// Stand-in for the host platform's file service: keeps files under the folder the system property
// "nocode.file.dir" names (default: nocode-files in the temp folder); a stored file's URL is the
// server address with "/files/" and the file's path (`mvn jetty:run` serves that folder there).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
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
        String path = UUID.randomUUID().toString().replace("-", "") + "/" + Paths.get(fileName).getFileName();
        try {
            Path file = folder().resolve(path);
            Files.createDirectories(file.getParent());
            Files.write(file, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return UrlService.getDomainContextUrl() + URL_PART + path;
    }

    /** The bytes of the file stored at the URL upload answered. */
    public static byte[] read(String url) {
        Path file = folder().resolve(url.substring(url.lastIndexOf(URL_PART) + URL_PART.length())).normalize();
        if (!file.startsWith(folder().normalize())) {
            throw new IllegalArgumentException(url);
        }
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
