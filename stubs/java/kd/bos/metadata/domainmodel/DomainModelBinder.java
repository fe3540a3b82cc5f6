// Stand-in for the host platform's domain model binder: the serializer's settings (language, inherit
// flags, default values).
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private String lcId;
    private boolean writeInheritFlag;
    private boolean serializeDefaultValue = true;

    public String getLCId() { return lcId; }
    public void setLCId(String lcId) { this.lcId = lcId; }
    public boolean isWriteInheritFlag() { return writeInheritFlag; }
    public void setWriteInheritFlag(boolean writeInheritFlag) { this.writeInheritFlag = writeInheritFlag; }
    public boolean isSerializeDefaultValue() { return serializeDefaultValue; }
    public void setSerializeDefaultValue(boolean serializeDefaultValue) { this.serializeDefaultValue = serializeDefaultValue; }
}
