// Stand-in for the host platform's metadata element: id, key, name and parent of one designer item.
// Designer keys the bean has no setter for are kept as its custom properties, so they survive a save.
package kd.bos.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractElement {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private boolean inherit;
    private final Map<String, Object> customProperties = new LinkedHashMap<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public boolean isInherit() { return inherit; }
    public void setInherit(boolean inherit) { this.inherit = inherit; }

    /** Designer keys without a setter on this bean, in their given order. */
    public Map<String, Object> getCustomProperties() { return customProperties; }
}
