package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * Parameter of the tree query service: how deep to read the tree.
 */
public class RestApiTreeQueryParam extends RestApiParam {

    /**
     * Boxed, so a depth never given is null rather than 0.
     */
    private Integer treeDeep;

    public RestApiTreeQueryParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public Integer getTreeDeep() {
        return treeDeep;
    }

    public void setTreeDeep(Integer treeDeep) {
        this.treeDeep = treeDeep;
    }
}
