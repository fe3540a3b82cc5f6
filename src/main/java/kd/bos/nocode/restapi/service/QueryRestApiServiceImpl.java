/*
 * Answers a list query by first fetching the key of every matching record in the requested order.
 * It then cuts one page from that key list and loads only those records. The full key count
 * becomes the total, so paging and the total come from the same query. With an "entry" parameter,
 * the same keys are used only to pick the first record, and paging applies to its entry rows
 * instead. Rows come back either fully serialized or as text maps of the selected fields.
 */
package kd.bos.nocode.restapi.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.nocode.restapi.action.operation.RestApiQuery;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.sys.SysServiceFormId;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.sys.SysFormRestApiService;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The list query: one page of the form's records that pass the request's filter and ids, in the
 * order asked (newest first by default), with the selected fields (by default the list's fields);
 * a query by id is the filter "id EQ pk" the servlet adds. With "entry" in the query string: one page of
 * that entry's rows of the (first) record instead. System forms go to their own service.
 */
public class QueryRestApiServiceImpl implements QueryRestApiService {

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        // A form id that parses to a system form is answered by that form's service, before any
        // entity type is looked up.
        if (SysServiceFormId.parse(param.getFormId()) != SysServiceFormId.NONE) {
            return SysFormRestApiService.query(param);
        }
        MainEntityType type = RestApiServiceUtil.getEntityType(param.getFormId());
        QFilter[] filters = RestApiServiceUtil.getFilters(param.getRequest(), param.getSelectedIds(), type);
        // All matching keys are fetched, not just one page; their count becomes the total set
        // below.
        List<Object> pks = RestApiServiceUtil.queryPkValues(type, filters, RestApiServiceUtil.getOrderBy(param.getOrder_by(), type));

        // A page size of zero or less falls back to the default, and a page number below 1 becomes
        // 1.
        int pageSize = param.getPage_size() > 0 ? param.getPage_size() : RestApiQuery.DEFAULT_PAGE_SIZE;
        int pageNo = Math.max(param.getPage_no(), 1);
        RestApiQueryResult result = new RestApiQueryResult();
        result.setPageNo(pageNo);
        result.setPageSize(pageSize);
        // The parameter name is matched in any case, so ENTRY works too.
        String entry = RestApiServiceUtil.getParameter(param.getRequest().getHttpQueryString(), "entry");
        if (StringUtils.isNotBlank(entry)) {
            return RestApiServiceData.ofTrue(entryRows(result, type, pks, entry));
        }
        List<Object> pagePks = page(pks, pageNo, pageSize);
        Map<Object, DynamicObject> loaded = new HashMap<>(pagePks.size());
        // Records are keyed by primary key so they can be put back in the query's order; a key
        // that loads nothing is dropped.
        for (DynamicObject obj : BusinessDataServiceHelper.load(pagePks.toArray(), type)) {
            loaded.put(obj.getPkValue(), obj);
        }
        DynamicObject[] records = pagePks.stream().map(loaded::get).filter(Objects::nonNull).toArray(DynamicObject[]::new);

        // Either every field is serialized, or the selected fields are given as text; an empty
        // select falls back to the form's list fields.
        if (param.isDyObjResult()) {
            result.setRows(DynamicObjectUtil.serializeToMap(records, type));
        } else {
            Set<String> select = param.getSelect() == null || param.getSelect().isEmpty()
                    ? ListConfigUtils.sureSelectSet(type.getName()) : param.getSelect();
            result.setRows(PropertyHandleUtil.toMapListRoot(type.getName(), "$", records, RestApiServiceUtil.sortSelect(select, type)));
        }
        result.setTotalCount(pks.size());
        return RestApiServiceData.ofTrue(result);
    }

    /** The page of the entry's rows of the first record, each with all its fields; an unknown entry is refused. */
    private static RestApiQueryResult entryRows(RestApiQueryResult result, MainEntityType type, List<Object> pks, String entry) {
        if (!(type.getProperty(entry) instanceof EntryProp)) {
            throw new RestApiException(String.format(ResManager.loadKDString("分录 %s 不存在", "QueryRestApiServiceImpl_0",
                    RestApiServiceUtil.PROJECT), entry));
        }
        EntryProp prop = (EntryProp) type.getProperty(entry);
        // Only the first matching record in sort order is read; when nothing matches, the page is
        // empty and the total is 0.
        List<DynamicObject> rows = pks.isEmpty() ? Collections.emptyList()
                : BusinessDataServiceHelper.loadSingle(pks.get(0), type).getDynamicObjectCollection(prop.getName());
        Set<String> fields = new LinkedHashSet<>();
        // Every field of the entry's row type is selected, in its declared order.
        prop.getItemType().getProperties().forEach(p -> fields.add(p.getName()));
        result.setRows(PropertyHandleUtil.toMapListRoot(prop.getItemType().getName(), entry,
                page(rows, result.getPageNo(), result.getPageSize()).toArray(new DynamicObject[0]), fields));
        result.setTotalCount(rows.size());
        return result;
    }

    private static <T> List<T> page(List<T> all, int pageNo, int pageSize) {
        // The product is taken as a long so a large page number cannot overflow, and the start is
        // clamped to the size. With 25 items and a page size of 10, page 3 gives items 20 to 24
        // and page 4 gives an empty list.
        int from = (int) Math.min((long) (pageNo - 1) * pageSize, all.size());
        return all.subList(from, Math.min(from + pageSize, all.size()));
    }
}
