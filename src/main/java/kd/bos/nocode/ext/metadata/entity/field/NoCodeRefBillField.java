/*
 * Describes a single reference field that points at one record of the form named by billEntityId,
 * with NoCodeRefBillProp as its runtime property. The creator and modifier fields extend it with
 * the user form fixed.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.metadata.INoCodeRefBillField;

/**
 * 无代码引用单据字段（单选）：值为被引用表单的一条记录
 */
public class NoCodeRefBillField extends BasedataField implements INoCodeRefBillField {

    private String billEntityId;
    private String billEntityIdEx;
    private String propsDisplay;
    /**
     * Defaults to true, so the shown record is a link unless the design turns it off.
     */
    private boolean lableHyperlink = true;

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    @Override
    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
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

    /** Whether the shown record is a link to it. */
    public boolean isLableHyperlink() {
        return lableHyperlink;
    }

    public void setLableHyperlink(boolean lableHyperlink) {
        this.lableHyperlink = lableHyperlink;
    }

    /**
     * Copies only billEntityId and propsDisplay onto a new property; billEntityIdEx and the link
     * flag stay on this metadata object.
     */
    @Override
    public DynamicProperty createDynamicProperty() {
        NoCodeRefBillProp prop = new NoCodeRefBillProp();
        prop.setBillEntityId(billEntityId);
        prop.setPropsDisplay(propsDisplay);
        return prop;
    }

    /** A single reference. */
    @Override
    public boolean isMultiSelect() {
        return false;
    }
}
