package kd.bos.nocode.ext.property;

import kd.bos.entity.property.MulBasedataProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 无代码多选引用单据字段属性：选中的记录存于字段自己的表
 */
public class NoCodeMulRefBillProp extends MulBasedataProp implements INoCodeRefBillProp {

    private String billEntityIdEx;
    private String propsDisplay;
    private String refTableKey;
    private int multi;

    @Override
    public String getBillEntityId() {
        return getBaseEntityId();
    }

    @Override
    public String getBillEntityIdEx() {
        return billEntityIdEx;
    }

    public void setBillEntityIdEx(String billEntityIdEx) {
        this.billEntityIdEx = billEntityIdEx;
    }

    @Override
    public String getPropsDisplay() {
        return propsDisplay;
    }

    public void setPropsDisplay(String propsDisplay) {
        this.propsDisplay = propsDisplay;
    }

    /** The key of the table that lists the selected records, if the field shows one. */
    @Override
    public String getRefTableKey() {
        return refTableKey;
    }

    public void setRefTableKey(String refTableKey) {
        this.refTableKey = refTableKey;
    }

    /** 0 for a single choice, else several. */
    public int getMulti() {
        return multi;
    }

    public void setMulti(int multi) {
        this.multi = multi;
    }
}
