/*
 * Sends a submit parameter carrying the request's version, app number and form id to the submit
 * API service by name. Before that, validator requires the form's loaded operations to include
 * submit.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.SubmitRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiSubmitParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * 简单提交接口
 **/
public class RestApiSubmit extends AbstractEntryRestApiOperation<RestBaseFilterItemData> {

    public RestApiSubmit(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        // Unlike save, there is no exemption for system forms, so a missing submit operation
        // (or none loaded for a special form id) always throws.
        if (this.operations == null || this.operations.getSubmit() == null) {
            throw new RestApiException(ResManager.loadKDString("%s 业务对象未配置提交操作", "ApiSubmit_0", "", this.getFormId()));
        }
    }

    @Override
    public RestApiServiceData<RestBaseFilterItemData> invoke() {
        // Only identity fields are copied explicitly. Anything else the service reads must come
        // through the request given to the parameter's constructor.
        RestApiSubmitParam param = new RestApiSubmitParam(this.request);
        param.setApiVersion(this.request.getApiVersion());
        param.setAppNumber(this.request.getAppNumber());
        param.setFormId(this.request.getFormId());
        // Unlike query and save, no fromListSchema marker is written to the query string before
        // dispatch. The raw cast adapts the returned data to the declared result type.
        return (RestApiServiceData) DispatchApiServiceHelper.invokeApiService(SubmitRestApiService.class.getSimpleName(), new Object[]{param});
    }
}
