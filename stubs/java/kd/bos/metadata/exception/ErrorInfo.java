// Stand-in for the host platform's metadata build error: item, property, type, level (1 warning, 2
// error) and text.
package kd.bos.metadata.exception;

public class ErrorInfo {
    private String itemId;
    private String propertyName;
    private String type;
    private int level;
    private String error;

    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public String getPropertyName() { return propertyName; }
    public void setPropertyName(String propertyName) { this.propertyName = propertyName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }

    @Override
    public String toString() { return error; }
}
