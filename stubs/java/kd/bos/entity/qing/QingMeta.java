// Stand-in for the host platform's analysis (qing) metadata of a form; the analysis service fills it:
// the entity's number and name, and its columns (key, name, dataType).
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QingMeta {
    private String entityName;
    private String name;
    private List<Map<String, String>> columns = new ArrayList<>();

    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Map<String, String>> getColumns() { return columns; }
}
