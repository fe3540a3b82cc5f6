/*
 * An entry property whose rows are never stored. The constructor marks it ignored by the database,
 * and createRows rebuilds the rows on each call from the comma-separated ids held in the parent's
 * reference field named by refBillKey. It loads those records through that field's
 * INoCodeRefBillProp, then copies into each row the record's id and, for each column named
 * field_suffix, the record's value of that field. The other settings, such as the form, multi and
 * the button flags, are only stored and read here.
 */
package kd.bos.nocode.ext.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 无代码引用单据表格属性：列出多选引用单据字段选中的记录，本身不存表
 */
public class NoCodeRefBillTableProp extends EntryProp {

    private String id;
    private String refBillKey;
    private String sourceForm;

    public NoCodeRefBillTableProp(String name, EntryType itemType) {
        super(name, itemType);
        // Marks the property as not stored, since createRows derives its rows from the reference
        // field.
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
    /**
     * Until a setter changes them, multi is 1 and both buttons are shown.
     */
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

    /**
     * The table's rows: the records the reference field holds, in its order, each keyed by the record's id;
     * a column "field_table" holds the record's field, and stays empty when the record has no such field.
     */
    @Override
    public DynamicObjectCollection createRows(DynamicObject parent) {
        DynamicObjectCollection rows = createCollection(parent);
        // refBillKey must name a property holding text; a value of another type fails this cast.
        String pks = (String) parent.get(refBillKey);
        // Null, empty or whitespace-only ids give an empty collection and load nothing.
        if (StringUtils.isBlank(pks)) {
            return rows;
        }
        // The parent's property under refBillKey must implement INoCodeRefBillProp, or this cast
        // fails.
        INoCodeRefBillProp refBill = (INoCodeRefBillProp) parent.getDynamicObjectType().getProperty(refBillKey);
        Map<String, DynamicObject> records = new HashMap<>();
        // All ids are loaded in one call and indexed by their id text, so the rows can follow the
        // field's order rather than the order of the load.
        for (DynamicObject record : refBill.loadRefBillObjects(pks, null)) {
            records.put(String.valueOf(record.getPkValue()), record);
        }
        // Example: "12, 7,12" gives rows for 12, 7 and 12 again, since ids are trimmed and
        // duplicates are kept. An id with no loaded record is skipped.
        for (String pk : pks.split(",")) {
            DynamicObject record = records.get(pk.trim());
            if (record == null) {
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set("id", record.getPkValue());
            for (IDataEntityProperty column : rows.getDynamicObjectType().getProperties()) {
                // The text before the last underscore names the record field, so "amount_table"
                // reads "amount". A name with no underscore, or one only at position 0, maps to
                // nothing, so the "id" column keeps the value set above.
                int suffix = column.getName().lastIndexOf("_");
                String field = suffix > 0 ? column.getName().substring(0, suffix) : null;
                // Columns whose field the record's type lacks are left unset rather than failing.
                if (field != null && record.getDynamicObjectType().getProperty(field) != null) {
                    row.set(column.getName(), record.get(field));
                }
            }
        }
        return rows;
    }
}
