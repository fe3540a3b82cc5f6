package kd.bos.nocode.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 引用单据字段（单选、多选）的设计时元数据
 */
public interface INoCodeRefBillField {

    String getId();

    LocaleString getName();

    /** The referenced form. */
    String getBillEntityId();

    void setBillEntityId(String billEntityId);

    /**
     * Kept and set apart from getBillEntityId; this interface does not tie the two together.
     */
    String getBillEntityIdEx();

    void setBillEntityIdEx(String billEntityIdEx);

    /** The referenced form's fields shown for a record, comma separated. */
    String getPropsDisplay();

    void setPropsDisplay(String propsDisplay);

    /** Whether several records may be chosen. */
    boolean isMultiSelect();
}
