/*
 * Describes, as an entry entity, a table that shows the records picked in a reference field, along
 * with the settings for how the table behaves. These settings cover which field and form it draws
 * on, whether several records are allowed, and which buttons appear. createDynamicProperty turns
 * them into the runtime NoCodeRefBillTableProp, so only what it copies is seen at run time.
 */
package kd.bos.nocode.ext.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;

/**
 * 引用单据表格：列出一个多选引用单据字段（refBillId）选中的记录，本身没有表
 */
public class NoCodeRefBillTable extends EntryEntity {

    private String refBillId;
    private String refBillKey;
    private boolean inner2Outer;
    private String sourceForm;
    private String appId;
    private String billEntityIdEx;
    private String propsDisplay;
    /**
     * Defaults to 1, and both button flags default to true. A table whose design leaves them unset
     * therefore allows several records and shows both buttons.
     */
    private int multi = 1;
    private boolean showNewBtn = true;
    private boolean showSelectBtn = true;

    public String getRefBillId() {
        return refBillId;
    }

    public void setRefBillId(String refBillId) {
        this.refBillId = refBillId;
    }

    public String getRefBillKey() {
        return refBillKey;
    }

    public void setRefBillKey(String refBillKey) {
        this.refBillKey = refBillKey;
    }

    public boolean isInner2Outer() {
        return inner2Outer;
    }

    public void setInner2Outer(boolean inner2Outer) {
        this.inner2Outer = inner2Outer;
    }

    public String getSourceForm() {
        return sourceForm;
    }

    public void setSourceForm(String sourceForm) {
        this.sourceForm = sourceForm;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBillEntityIdEx() {
        return billEntityIdEx;
    }

    public void setBillEntityIdEx(String billEntityIdEx) {
        this.billEntityIdEx = billEntityIdEx;
    }

    public String getPropsDisplay() {
        return propsDisplay;
    }

    public void setPropsDisplay(String propsDisplay) {
        this.propsDisplay = propsDisplay;
    }

    /** 1 when the table may hold several records, else at most one. */
    public int getMulti() {
        return multi;
    }

    public void setMulti(int multi) {
        this.multi = multi;
    }

    /** Whether the table shows its button to add a new record. */
    public boolean isShowNewBtn() {
        return showNewBtn;
    }

    public void setShowNewBtn(boolean showNewBtn) {
        this.showNewBtn = showNewBtn;
    }

    /** Whether the table shows its button to choose existing records. */
    public boolean isShowSelectBtn() {
        return showSelectBtn;
    }

    public void setShowSelectBtn(boolean showSelectBtn) {
        this.showSelectBtn = showSelectBtn;
    }

    /**
     * Builds a new property on each call, keyed by this entity's key and carrying its id, with its
     * name as the display name. It copies the reference key, source form, extended entity id,
     * multi and the two button flags, so a new setting reaches run time only once it is copied
     * here too.
     */
    @Override
    public DynamicCollectionProperty createDynamicProperty(EntryType rowType) {
        NoCodeRefBillTableProp prop = new NoCodeRefBillTableProp(getKey(), rowType);
        prop.setId(getId());
        prop.setRefBillKey(refBillKey);
        prop.setSourceForm(sourceForm);
        prop.setBillEntityIdEx(billEntityIdEx);
        prop.setMulti(multi);
        prop.setShowNewBtn(showNewBtn);
        prop.setShowSelectBtn(showSelectBtn);
        prop.setDisplayName(getName());
        return prop;
    }
}
