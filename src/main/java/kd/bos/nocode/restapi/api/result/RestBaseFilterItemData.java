package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome for one record of a filter-based operation: its place in the request (from 1; 0 when
 * not tied to one), whether it went through, and its errors.
 */
public class RestBaseFilterItemData {

    private int billIndex;
    private boolean billStatus;
    private List<String> errors = new ArrayList<>(0);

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
}
