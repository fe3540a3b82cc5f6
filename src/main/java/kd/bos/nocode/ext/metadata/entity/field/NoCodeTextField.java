/*
 * Describes a text field with three format checks, a default setting and the column-change flags
 * of IFieldTypeChangeSupport, and creates NoCodeTextProp as its runtime property.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.nocode.ext.property.NoCodeTextProp;

/**
 * 无代码文本字段：可按邮箱、网址、身份证格式校验
 */
public class NoCodeTextField extends TextField implements IFieldTypeChangeSupport {

    /**
     * Each check is off by default, so a new field checks no format until the design turns one on.
     */
    private boolean eMail;
    private boolean url;
    private boolean idCard;
    private String noCodeDefValue;
    private boolean fieldTypeChanged;
    private String modifyFlag;

    public boolean isEMail() {
        return eMail;
    }

    public void setEMail(boolean eMail) {
        this.eMail = eMail;
    }

    public boolean isUrl() {
        return url;
    }

    public void setUrl(boolean url) {
        this.url = url;
    }

    public boolean isIdCard() {
        return idCard;
    }

    public void setIdCard(boolean idCard) {
        this.idCard = idCard;
    }

    public String getNoCodeDefValue() {
        return noCodeDefValue;
    }

    public void setNoCodeDefValue(String noCodeDefValue) {
        this.noCodeDefValue = noCodeDefValue;
    }

    public boolean isFieldTypeChanged() {
        return fieldTypeChanged;
    }

    @Override
    public void setFieldTypeChanged(boolean fieldTypeChanged) {
        this.fieldTypeChanged = fieldTypeChanged;
    }

    public String getModifyFlag() {
        return modifyFlag;
    }

    @Override
    public void setModifyFlag(String modifyFlag) {
        this.modifyFlag = modifyFlag;
    }

    /**
     * Returns a new property on each call, of the same kind the bill number field uses.
     */
    @Override
    public DynamicProperty createDynamicProperty() {
        return new NoCodeTextProp();
    }
}
