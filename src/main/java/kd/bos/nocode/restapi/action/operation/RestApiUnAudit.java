/*
 * Sends an unAudit parameter holding the request's version, app number and form id to the unAudit
 * API service, found by its simple name. validator must first find unAudit among the form's loaded
 * operations.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.UnAuditRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiUnAuditParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * 简单反审核接口
 **/
public class RestApiUnAudit extends AbstractEntryRestApiOperation<RestBaseFilterItemData> {

    public RestApiUnAudit(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        // No exemption for system forms, so unAudit must be configured; a special form id, which
        // loads no operations, has none.
        if (this.operations == null || this.operations.getUnAudit() == null) {
            throw new RestApiException(ResManager.loadKDString("%s 业务对象未配置反审核操作", "ApiUnAudit_0", "", this.getFormId()));
        }
    }

    @Override
    public RestApiServiceData<RestBaseFilterItemData> invoke() {
        // Only identity fields are set explicitly. Any selection of records must reach the service
        // through the request handed to the parameter's constructor.
        RestApiUnAuditParam param = new RestApiUnAuditParam(this.request);
        param.setApiVersion(this.request.getApiVersion());
        param.setAppNumber(this.request.getAppNumber());
        param.setFormId(this.request.getFormId());
        // No fromListSchema marker is written here, unlike query and save. The raw cast adapts the
        // returned data to the declared result type.
        return (RestApiServiceData) DispatchApiServiceHelper.invokeApiService(UnAuditRestApiService.class.getSimpleName(), new Object[]{param});
    }
}
