package kd.bos.nocode.restapi.common.result;

/**
 * A file sent to or from the REST API: name, content type, whether it is sent as a download, and
 * its bytes.
 */
public class RestApiFile {

    private final String fileName;
    private final String contentType;
    private final boolean download;
    private final byte[] fileData;

    /**
     * fileData may be null; nothing here checks any of the values.
     */
    public RestApiFile(String fileName, String contentType, boolean download, byte[] fileData) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.download = download;
        // The array is kept as given, not copied, so later changes to it show in getFileData.
        this.fileData = fileData;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isDownload() {
        return download;
    }

    public byte[] getFileData() {
        return fileData;
    }
}
