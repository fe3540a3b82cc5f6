/*
 * Template for operations that change a record's status. Each subclass supplies an operation type
 * and a filter-based API service class. This base checks that the operation is configured, then
 * dispatches a shared filter parameter to that service by its simple name. validator relies on
 * getOpType, and both the error key and dispatch rely on getApiServiceClass, so neither may return
 * null.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.BaseFilterRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.OperationType;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * 状态转换接口
 **/
public abstract class RestApiStatusConvert extends AbstractEntryRestApiOperation<RestBaseFilterItemData> {

    protected RestApiStatusConvert(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        if (!hasOp(getOpType().getOp())) {
            // The resource key is derived from the service class: a service named
            // FooRestApiService gives key FooRestApiService_0. The message is filled with the form
            // id and the operation type's name.
            throw new RestApiException(ResManager.loadKDString("%s 业务对象未配置 %s 操作", getApiServiceClass().getSimpleName() + "_0", "", this.getFormId(),getOpType().getName()));
        }
    }

    @Override
    public RestApiServiceData<RestBaseFilterItemData> invoke() {
        // getParam is called on each invoke, so a subclass can override it to add fields before
        // dispatch.
        return (RestApiServiceData) DispatchApiServiceHelper.invokeApiService(getApiServiceClass().getSimpleName(), new Object[]{getParam()});
    }

    protected abstract OperationType getOpType();

    protected abstract Class<? extends BaseFilterRestApiService<RestBaseFilterParam, RestBaseFilterResult>> getApiServiceClass();

    /**
     * Copies only the version, app number and form id. Unlike query and save, no fromListSchema
     * marker is added here.
     */
    protected RestBaseFilterParam getParam(){
        RestBaseFilterParam param = new RestBaseFilterParam(this.request);
        param.setApiVersion(this.request.getApiVersion());
        param.setAppNumber(this.request.getAppNumber());
        param.setFormId(this.request.getFormId());
        return param;
    }
}
