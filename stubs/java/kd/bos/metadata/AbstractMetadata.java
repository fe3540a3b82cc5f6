// Stand-in for the host platform's metadata (a form or an entity): its header values, its items and the
// build errors a save collects; buildDesignMeta gives the designer JSON.
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.exception.ErrorInfo;

public abstract class AbstractMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String modelType;
    private String parentId;
    private String inheritPath;
    private String masterId;
    private String devType = "0";
    private String bizappId;
    private String isv;
    private String isvSign;
    private boolean enabled = true;
    private final List<ErrorInfo> buildErrors = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getInheritPath() { return inheritPath; }
    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public String getIsvSign() { return isvSign; }
    public void setIsvSign(String isvSign) { this.isvSign = isvSign; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public abstract List<? extends AbstractElement> getItems();

    public List<ErrorInfo> getBuildErrors() { return buildErrors; }

    public void addError(ErrorInfo error) { buildErrors.add(error); }

    /** The designer JSON of this metadata, names in the given language. */
    public abstract Map<String, Object> buildDesignMeta(String localeId);
}
