// Stand-in for the host platform's stored design metadata row: id, number, type, the metadata's
// designer JSON and its language.
package kd.bos.metadata;

public class AbstractDesignMeta {
    private String id;
    private String key;
    private String modelType;
    private String data;
    private String lcId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getLcId() { return lcId; }
    public void setLcId(String lcId) { this.lcId = lcId; }
}
