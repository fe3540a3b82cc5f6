/*
 * Runs a tree query: the constructor reads the optional tree_deep value from the query string,
 * checks it, and stores it in a final field. invoke then sends it, with the request's version, app
 * number and form id, to the tree query API service by name. A bad depth fails when the operation
 * is built, before any dispatch.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;
import java.util.Objects;

import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.TreeQueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * 树形查询接口
 */
public class RestApiTreeQuery extends AbstractEntryRestApiOperation<RestApiTreeQueryResult> {

    /**
     * Depth sent to the service. It is 0 when tree_deep is absent, otherwise any int of -1 or
     * more.
     */
    private final Integer treeDeep;

    public RestApiTreeQuery(RestApiRequest<Map<String, Object>> request) {
        super(request);
        Map<String, String> httpQueryString = request.getHttpQueryString();
        Object treeDeepParam = httpQueryString.get("tree_deep");
        if (Objects.nonNull(treeDeepParam)) {
            try {
                // A non-numeric value gets a plain "must be an integer" message, kept separate
                // from the range message below.
                this.treeDeep = DataUtil.toInt(treeDeepParam);
            } catch (Exception e) {
                throw new RestApiException("树深度treeDeep必须是整数");
            }
            // Only values below -1 fail. tree_deep=-2 is rejected, while -1, 0 and 5 pass; the
            // meaning of each depth is left to the service.
            if (this.treeDeep < -1) {
                throw new RestApiException("树深度treeDeep必须是大于等于-1的整数");
            }
        } else {
            // Absent tree_deep means depth 0, which differs from -1 only by what the service does
            // with it.
            this.treeDeep = 0;
        }
    }


    @Override
    public RestApiServiceData<RestApiTreeQueryResult> invoke() {
        RestApiTreeQueryParam param = new RestApiTreeQueryParam(this.request);
        param.setApiVersion(this.request.getApiVersion());
        param.setAppNumber(this.request.getAppNumber());
        param.setFormId(this.request.getFormId());
        // Auto-unboxing is not involved here, because the field is never null after construction.
        param.setTreeDeep(this.treeDeep);
        return (RestApiServiceData) DispatchApiServiceHelper.invokeApiService(TreeQueryRestApiService.class.getSimpleName(), new Object[]{param});
    }
}
