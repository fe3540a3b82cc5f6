// Stand-in for the host platform's root entity of a query list: the entity it queries.
package kd.bos.metadata.entity;

public class QueryEntity extends MainEntity {
    private String entityName;

    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
}
