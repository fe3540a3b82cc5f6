package kd.bos.nocode.ext.property;

import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

/**
 * 无代码引用单据表格属性：列出多选引用单据字段选中的记录，本身不存表
 */
public class NoCodeRefBillTableProp extends EntryProp {

    private String id;
    private String refBillKey;
    private String sourceForm;

    public NoCodeRefBillTableProp(String name, EntryType itemType) {
        super(name, itemType);
        setDbIgnore(true);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The multi-select reference field whose records the table lists. */
    public String getRefBillKey() {
        return refBillKey;
    }

    public void setRefBillKey(String refBillKey) {
        this.refBillKey = refBillKey;
    }

    public String getSourceForm() {
        return sourceForm;
    }

    public void setSourceForm(String sourceForm) {
        this.sourceForm = sourceForm;
    }

    private String billEntityIdEx;
    private int multi = 1;
    private boolean showNewBtn = true;
    private boolean showSelectBtn = true;

    /** The form whose records the table lists. */
    public String getBillEntityIdEx() {
        return billEntityIdEx;
    }

    public void setBillEntityIdEx(String billEntityIdEx) {
        this.billEntityIdEx = billEntityIdEx;
    }

    /** 1 when the table may hold several records, else at most one. */
    public int getMulti() {
        return multi;
    }

    public void setMulti(int multi) {
        this.multi = multi;
    }

    public boolean canShowNewBtn() {
        return showNewBtn;
    }

    public void setShowNewBtn(boolean showNewBtn) {
        this.showNewBtn = showNewBtn;
    }

    public boolean canShowSelectBtn() {
        return showSelectBtn;
    }

    public void setShowSelectBtn(boolean showSelectBtn) {
        this.showSelectBtn = showSelectBtn;
    }
}
