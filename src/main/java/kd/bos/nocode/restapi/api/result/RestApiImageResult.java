package kd.bos.nocode.restapi.api.result;

/**
 * Result of the Image service: the stored file's name, URL and size in bytes.
 */
public class RestApiImageResult implements RestApiServiceResult {

    private String name;
    private String url;
    /**
     * size is in bytes and 0 until set; name and url stay null until set.
     */
    private long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
