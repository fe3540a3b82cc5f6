/*
 * Builds a save parameter from the request's data rows and dispatches it to the save API service
 * by name. validator first checks that the form has a save operation configured, unless no
 * operations are loaded or isSysFormId() is true.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * 简单保存接口
 **/
public class RestApiSave extends AbstractEntryRestApiOperation<RestApiSaveResult> {

    public RestApiSave(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }
    @Override
    public void validator() {
        // With no operations loaded, validation is skipped entirely, so save proceeds where
        // submit, unAudit or unSubmit would throw.
        if (this.operations == null){
            return;
        }
        // A missing save operation is tolerated only when isSysFormId() returns true.
        if (this.operations.getSave() == null && !isSysFormId()) {
            throw new RestApiException(ResManager.loadKDString("%s 业务对象未配置保存操作", "ApiSave_0", "", this.getFormId()));
        }
    }

    @Override
    public RestApiServiceData<RestApiSaveResult> invoke() {
        // The rows come from the value side of dataPair held by the base class, and are passed to
        // the parameter as the same list.
        List<Map<String, Object>> dataList = this.dataPair.getValue();
        RestApiSaveParam param = new RestApiSaveParam(this.request);
        param.setApiVersion(this.request.getApiVersion());
        param.setAppNumber(this.request.getAppNumber());
        param.setFormId(this.request.getFormId());
        param.setDataList(dataList);
        // As in query, the fromListSchema=true marker is written into the query string before
        // dispatch.
        param.getRequest().getHttpQueryString().put("fromListSchema", Boolean.TRUE.toString());
        return (RestApiServiceData) DispatchApiServiceHelper.invokeApiService(SaveRestApiService.class.getSimpleName(), new Object[]{param});
    }
}
