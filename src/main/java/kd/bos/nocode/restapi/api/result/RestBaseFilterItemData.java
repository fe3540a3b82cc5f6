package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome for one record of a filter-based operation: its place in the request (from 1; 0 when
 * not tied to one), whether it went through, and its errors.
 */
public class RestBaseFilterItemData {

    /**
     * Counts from 1 within the request; 0, the default, means the item is tied to no single
     * record.
     */
    private int billIndex;
    /**
     * Defaults to false, so an item counts as not gone through until set true.
     */
    private boolean billStatus;
    /**
     * Starts empty, so an item without errors has an empty list.
     */
    private List<String> errors = new ArrayList<>(0);
    private Object id;

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    /**
     * The id of the record the item is about, when known.
     */
    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }
}
