/*
 * Carries a query's settings: page size and number, order, selected fields and ids, form number,
 * share id and a flag for the row form. All start unset and are filled in one by one through
 * setters before the service reads them.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * Parameter of the query service: paging, order, selected fields and ids, share id, and whether
 * the rows come back as dynamic objects.
 */
public class RestApiQueryParam extends RestApiParam {

    private String formNumber;
    /**
     * Null until setSelectedIds is called.
     */
    private List<String> selectedIds;
    private String shareId;
    private String order_by;
    /**
     * Both paging ints start at 0 until set; nothing here checks their range, so a negative page
     * number is kept as given.
     */
    private int page_size;
    private int page_no;
    /**
     * A set, so a field named twice counts once; null until setSelect is called.
     */
    private Set<String> select;
    /**
     * False until setDyObjResult is called.
     */
    private boolean dyObjResult;

    public RestApiQueryParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getOrder_by() {
        return order_by;
    }

    public void setOrder_by(String order_by) {
        this.order_by = order_by;
    }

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public int getPage_no() {
        return page_no;
    }

    public void setPage_no(int page_no) {
        this.page_no = page_no;
    }

    public Set<String> getSelect() {
        return select;
    }

    public void setSelect(Set<String> select) {
        this.select = select;
    }

    public boolean isDyObjResult() {
        return dyObjResult;
    }

    public void setDyObjResult(boolean dyObjResult) {
        this.dyObjResult = dyObjResult;
    }
}
