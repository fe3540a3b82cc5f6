package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 支持变更数据库列定义的字段：保存时记下列是否变更及变更了哪些部分
 */
public interface IFieldTypeChangeSupport {

    /**
     * Paired with setModifyFlag, e.g. "1001" means the type and the default value changed.
     */
    void setFieldTypeChanged(boolean fieldTypeChanged);

    /** Four flags "0"/"1": type, precision, nullability, default value. */
    void setModifyFlag(String modifyFlag);
}
