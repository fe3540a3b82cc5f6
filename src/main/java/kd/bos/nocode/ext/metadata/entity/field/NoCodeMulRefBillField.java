/*
 * Describes a multi-choice reference field: which form it refers to, how a chosen record is shown,
 * how many records may be chosen, and the reference table that can list the choices. billEntityId
 * drives both getBaseEntityId and the runtime property, and isMultiSelect follows multi.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.metadata.INoCodeRefBillField;

/**
 * 无代码多选引用单据字段：选中的记录存于字段自己的表；showType "2" 时另有一个引用单据表格列出它们
 */
public class NoCodeMulRefBillField extends MulBasedataField implements INoCodeRefBillField {

    private String billEntityId;
    private String billEntityIdEx;
    private String propsDisplay;
    private String noCodeDefValue;
    /**
     * Defaults to 1, so a field whose design leaves multi unset allows several choices; only 0
     * makes it single.
     */
    private int multi = 1;
    /**
     * Bounds on how many records may be chosen, kept as text; null when not set.
     */
    private NoCodeDataRangeField dataRange;
    private String showType;
    private String refTableId;
    private String refTableKey;

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    @Override
    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    /** The selections refer to the referenced form. */
    @Override
    public String getBaseEntityId() {
        return billEntityId;
    }

    @Override
    public String getBillEntityIdEx() {
        return billEntityIdEx;
    }

    @Override
    public void setBillEntityIdEx(String billEntityIdEx) {
        this.billEntityIdEx = billEntityIdEx;
    }

    @Override
    public String getPropsDisplay() {
        return propsDisplay;
    }

    @Override
    public void setPropsDisplay(String propsDisplay) {
        this.propsDisplay = propsDisplay;
    }

    public String getNoCodeDefValue() {
        return noCodeDefValue;
    }

    public void setNoCodeDefValue(String noCodeDefValue) {
        this.noCodeDefValue = noCodeDefValue;
    }

    /** 0 for a single choice, else several. */
    public int getMulti() {
        return multi;
    }

    public void setMulti(int multi) {
        this.multi = multi;
    }

    public NoCodeDataRangeField getDataRange() {
        return dataRange;
    }

    public void setDataRange(NoCodeDataRangeField dataRange) {
        this.dataRange = dataRange;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getRefTableId() {
        return refTableId;
    }

    public void setRefTableId(String refTableId) {
        this.refTableId = refTableId;
    }

    public String getRefTableKey() {
        return refTableKey;
    }

    public void setRefTableKey(String refTableKey) {
        this.refTableKey = refTableKey;
    }

    /**
     * Builds a new property on each call from billEntityId, propsDisplay and refTableKey, and
     * passes showType on as the custom property "showType".
     */
    @Override
    public DynamicProperty createDynamicProperty() {
        NoCodeMulRefBillProp prop = new NoCodeMulRefBillProp();
        prop.setBaseEntityId(billEntityId);
        prop.setPropsDisplay(propsDisplay);
        prop.setRefTableKey(refTableKey);
        prop.setCustomProperty("showType", showType);
        return prop;
    }

    /**
     * True for any multi other than 0, negatives included; for example, 2 means several and 0
     * means single.
     */
    @Override
    public boolean isMultiSelect() {
        return multi != 0;
    }
}
