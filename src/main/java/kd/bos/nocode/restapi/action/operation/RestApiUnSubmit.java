/*
 * Sends an unSubmit parameter holding the request's version, app number and form id to the
 * unSubmit API service, found by its simple name. validator must first find unSubmit among the
 * form's loaded operations.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.UnSubmitRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiUnSubmitParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * 简单撤销接口
 **/
public class RestApiUnSubmit extends AbstractEntryRestApiOperation<RestBaseFilterItemData> {

    public RestApiUnSubmit(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        // No exemption for system forms, so unSubmit must be configured; a special form id, which
        // loads no operations, has none.
        if (this.operations == null || this.operations.getUnSubmit() == null) {
            throw new RestApiException(ResManager.loadKDString("%s 业务对象未配置撤销操作", "ApiUnSubmit_0", "", this.getFormId()));
        }
    }

    @Override
    public RestApiServiceData<RestBaseFilterItemData> invoke() {
        // Only identity fields are set explicitly. Any selection of records must reach the service
        // through the request handed to the parameter's constructor.
        RestApiUnSubmitParam param = new RestApiUnSubmitParam(this.request);
        param.setApiVersion(this.request.getApiVersion());
        param.setAppNumber(this.request.getAppNumber());
        param.setFormId(this.request.getFormId());
        // No fromListSchema marker is written here, unlike query and save. The raw cast adapts the
        // returned data to the declared result type.
        return (RestApiServiceData) DispatchApiServiceHelper.invokeApiService(UnSubmitRestApiService.class.getSimpleName(), new Object[]{param});
    }
}
