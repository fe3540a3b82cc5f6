/*
 * Stores the chosen ids as text and answers the INoCodeRefBillProp questions from its own fields.
 * getBillEntityId returns what setBaseEntityId stored, so both names refer to one field.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 无代码多选引用单据字段属性：值为选中记录的主键，以逗号分隔
 */
public class NoCodeMulRefBillProp extends TextProp implements INoCodeRefBillProp {

    private String baseEntityId;
    private String propsDisplay;
    /**
     * Null until set; nothing here checks that the named table exists.
     */
    private String refTableKey;

    @Override
    public String getBillEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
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
}
