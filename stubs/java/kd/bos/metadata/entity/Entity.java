// Stand-in for the host platform's entity (main entity or entry): its table and the items whose
// parent it is (filled by EntityMetadata).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public abstract class Entity<T, I> extends EntityItem<T> {
    private String tableName;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }

    /** The fields and entries directly under this entity. */
    public List<EntityItem<?>> getItems() { return items; }
}
