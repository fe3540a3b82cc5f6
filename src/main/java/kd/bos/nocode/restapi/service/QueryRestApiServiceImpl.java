package kd.bos.nocode.restapi.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.action.operation.RestApiQuery;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.sys.SysServiceFormId;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.sys.SysFormRestApiService;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The list query: one page of the form's records that pass the request's filter and ids, in the
 * order asked (newest first by default), with the selected fields (by default the list's fields);
 * a query by id is the filter "id EQ pk" the servlet adds. System forms go to their own service.
 */
public class QueryRestApiServiceImpl implements QueryRestApiService {

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        if (SysServiceFormId.parse(param.getFormId()) != SysServiceFormId.NONE) {
            return SysFormRestApiService.query(param);
        }
        MainEntityType type = RestApiServiceUtil.getEntityType(param.getFormId());
        QFilter[] filters = RestApiServiceUtil.getFilters(param.getRequest().getFilter(), param.getSelectedIds(), type);
        List<Object> pks = RestApiServiceUtil.queryPkValues(type, filters, RestApiServiceUtil.getOrderBy(param.getOrder_by(), type));

        int pageSize = param.getPage_size() > 0 ? param.getPage_size() : RestApiQuery.DEFAULT_PAGE_SIZE;
        int pageNo = Math.max(param.getPage_no(), 1);
        int from = (int) Math.min((long) (pageNo - 1) * pageSize, pks.size());
        List<Object> pagePks = pks.subList(from, Math.min(from + pageSize, pks.size()));
        Map<Object, DynamicObject> loaded = new HashMap<>(pagePks.size());
        for (DynamicObject obj : BusinessDataServiceHelper.load(pagePks.toArray(), type)) {
            loaded.put(obj.getPkValue(), obj);
        }
        DynamicObject[] records = pagePks.stream().map(loaded::get).filter(Objects::nonNull).toArray(DynamicObject[]::new);

        RestApiQueryResult result = new RestApiQueryResult();
        if (param.isDyObjResult()) {
            result.setRows(DynamicObjectUtil.serializeToMap(records, type));
        } else {
            Set<String> select = param.getSelect() == null || param.getSelect().isEmpty()
                    ? ListConfigUtils.sureSelectSet(type.getName()) : param.getSelect();
            result.setRows(PropertyHandleUtil.toMapListRoot(type.getName(), "$", records, RestApiServiceUtil.sortSelect(select, type)));
        }
        result.setTotalCount(pks.size());
        result.setPageNo(pageNo);
        result.setPageSize(pageSize);
        return RestApiServiceData.ofTrue(result);
    }
}
