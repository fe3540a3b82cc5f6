// Stand-in for the host platform's URL service: the server's address with its web context, set by
// the system property "domain.contextUrl" (default: the README's start address).
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
