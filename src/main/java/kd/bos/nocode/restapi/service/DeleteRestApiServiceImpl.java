package kd.bos.nocode.restapi.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The delete: the records that pass the request's filter (with ".../delete/{pk}" the servlet's
 * "id EQ pk") and its ids. One result item per record deleted, and one error item (at its place in
 * "ids") for each id no such record has. A request naming no records, or whose records are not
 * there, is refused.
 */
public class DeleteRestApiServiceImpl implements DeleteRestApiService {

    private static final String PROJECT = RestApiServiceUtil.PROJECT;

    @Override
    public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
        RestApiRequest<?> request = param.getRequest();
        // ids must not be null: isEmpty is called on it.
        List<String> ids = request.getIds();
        // With neither a filter nor ids, the request is refused, so a bare request cannot delete
        // every record.
        if (StringUtils.isBlank(request.getFilter()) && ids.isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("请指定要删除的记录：filter 或 ids", "DeleteRestApiServiceImpl_0", PROJECT));
        }
        MainEntityType type = RestApiServiceUtil.getEntityType(param.getFormId());
        // The records are queried first, so only existing ones are deleted and reported.
        List<Object> pks = RestApiServiceUtil.queryPkValues(type,
                RestApiServiceUtil.getFilters(request, ids, type), null);
        // When nothing matches, the request is refused even if ids were given, and no per-id error
        // items are returned.
        if (pks.isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("没有符合条件的记录", "DeleteRestApiServiceImpl_1", PROJECT));
        }
        DeleteServiceHelper.delete(type, pks.toArray());
        RestApiDeleteResult result = new RestApiDeleteResult();
        for (Object pk : pks) {
            // Index 0 marks a deleted record. Only ids no record has get their 1-based place in
            // "ids".
            result.getResult().add(RestApiServiceUtil.item(0, pk, null));
        }
        // The ids are converted to the key's type so contains compares like with like, e.g. ids
        // ["1", "2"] with only 1 found add an error item (2, 2).
        RestApiServiceUtil.addMissing(result.getResult(), RestApiServiceUtil.toPkValues(ids, type), pks);
        return RestApiServiceData.ofTrue(result);
    }
}
