package kd.bos.nocode.restapi.api.result;

import kd.bos.nocode.restapi.common.result.RestApiFile;

/**
 * Result of the Print service: the printed file (what the stream handler writes) and the URL it is
 * stored at.
 */
public class RestApiPrintResult extends RestApiFile implements RestApiServiceResult {

    private final String url;

    public RestApiPrintResult(String fileName, String contentType, byte[] fileData, String url) {
        // Always passes true as RestApiFile's third argument; the URL is kept beside the file
        // bytes.
        super(fileName, contentType, true, fileData);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
