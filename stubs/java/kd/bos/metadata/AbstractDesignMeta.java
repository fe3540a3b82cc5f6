// Stand-in for the host platform's stored design metadata row: the metadata's designer JSON.
package kd.bos.metadata;

public class AbstractDesignMeta {
    private String data;

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
