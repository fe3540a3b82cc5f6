// Stand-in for the host platform's field of an entity: its column, input flags and features; it makes
// the field's runtime property.
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T> extends EntityItem<T> {
    private String fieldName;
    private boolean mustInput;
    private boolean encrypt;
    private boolean enableNull;
    private Field<?> controlField;
    private Features features = new Features();

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public boolean isEncrypt() { return encrypt; }
    public void setEncrypt(boolean encrypt) { this.encrypt = encrypt; }
    public boolean isEnableNull() { return enableNull; }
    public void setEnableNull(boolean enableNull) { this.enableNull = enableNull; }
    public Field<?> getControlField() { return controlField; }
    public void setControlField(Field<?> controlField) { this.controlField = controlField; }
    public Features getFeatures() { return features; }
    public void setFeatures(Features features) { this.features = features; }

    /** The column's SQL type (java.sql.Types). */
    public int getFieldDBType() { return Types.VARCHAR; }

    /** The column's length; 0 where the type has none. */
    public int getFieldLen() { return 0; }

    /** The column's default value in the database. */
    public Object getDBDefValue() { return null; }

    /** A new runtime property of this field's kind; EntityMetadataCache names it and binds its column. */
    public DynamicProperty createDynamicProperty() { return new FieldProp(); }

    /** Feature switches of a field. */
    public static class Features {
        private int ver;
        private boolean copyable = true;

        public int getVer() { return ver; }
        public void setVer(int ver) { this.ver = ver; }
        public boolean isCopyable() { return copyable; }
        public void setCopyable(boolean copyable) { this.copyable = copyable; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Features && ((Features) o).ver == ver && ((Features) o).copyable == copyable;
        }

        @Override
        public int hashCode() { return ver * 2 + (copyable ? 1 : 0); }
    }
}
