/*
 * Turns designer-side calls that carry loose parameter maps into in-process REST API v2 requests.
 * Each public method works out the app and form to target and builds a request URL from the domain
 * context URL and a nocode/v2 path. It fills a query-string map and a request body map, wraps them
 * in a RestApiRequest and a query or save param, and dispatches that by the simple class name of
 * QueryRestApiService or SaveRestApiService. Each method returns a fresh map holding the result
 * under "data", or an empty map when the service returns no data. The class keeps no instance
 * state beyond static constants.
 */
package kd.bos.nocode.restapi;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.mservice.NoCodeFilterService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.sys.SysServiceFormId;
import kd.bos.nocode.restapi.common.constant.ApiVersion;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.constant.OperationType;
import kd.bos.nocode.restapi.common.util.JsonUtil;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * RestApiWrap的实现
 *
 */

public class RestApiWrapImpl implements RestApiWrap {

    /**
     * Used only to log, at debug level, failures while re-setting result rows after a dispatch.
     */
    private static final Log logger = LogFactory.getLog(RestApiWrapImpl.class);

    /**
     * Keys read from the caller's parameter map by query; a key that is absent leaves its default
     * in place.
     */
    private static final String PARAM_KEY_FILTER = "filter";
    private static final String PARAM_KEY_RAW_FILTER = "rawFilter";
    private static final String PARAM_KEY_SEARCH = "search";
    private static final String PARAM_KEY_ORDER_BY = "order_by";
    private static final String PARAM_KEY_SELECT = "select";
    private static final String PARAM_KEY_PAGE_SIZE = "page_size";
    private static final String PARAM_KEY_PAGE_NO = "page_no";
    private static final String PARAM_KEY_SELECTEDIDS = "ids";

    /**
     * Page size used by query when the parameter map has no page_size entry.
     */
    private static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * Initial capacity for the request body maps and the nested data maps.
     */
    private static final int INITIAL_CAPACITY = 10;


    /**
     * Query-string flag set to "true" by query, listConfig and getHeadFieldFilterItem.
     */
    public static final String FROM_DESIGNER = "fromdesigner";

    /**
     * Used as a body key in getFilterItemLook and as a query-string key in getHeadFieldFilterItem.
     */
    public static final String APPID = "appid";

    public static final String FORMID = "formid";

    /**
     * Value copied unchanged from the caller's map into the request, both in the nested data map
     * and in the flat body.
     */
    public static final String DEFAULT_FILTER_ROWS = "defaultFilterRows";

    @Override
    public Map<String, Object> query(String formId, Map<String, Object> param) {
        // The incoming id is first mapped to the real bill entity id, and the app id and form
        // number are then derived from that real id.
        String realFormId = NcEntityTypeUtil.getRealBillEntityId(formId);
        String appId = MetadataDao.getAppIdByFormId(realFormId);
        String realFormNumber = NcEntityTypeUtil.getRealBillEntityNumber(realFormId);
        // 单页最大数量
        int pageSize = DEFAULT_PAGE_SIZE;
        // Accepts an Integer directly or anything whose toString parses, so "50" gives 50. A
        // non-numeric value throws NumberFormatException, and a null value stored under the key
        // throws NullPointerException.
        if (param.containsKey(PARAM_KEY_PAGE_SIZE)) {
            Object pageSizeObj = param.get(PARAM_KEY_PAGE_SIZE);
            if (pageSizeObj instanceof Integer) {
                pageSize = (Integer) pageSizeObj;
            } else {
                pageSize = Integer.parseInt(pageSizeObj.toString());
            }
        }
        // 分页的页码
        int pageNo = 1;
        // Parsed the same way as page_size, with a default of page 1.
        if (param.containsKey(PARAM_KEY_PAGE_NO)) {
            Object pageNoObj = param.get(PARAM_KEY_PAGE_NO);
            if (pageNoObj instanceof Integer) {
                pageNo = (Integer) pageNoObj;
            } else {
                pageNo = Integer.parseInt(pageNoObj.toString());
            }
        }
        // 搜索值
        String search = "";
        if (param.containsKey(PARAM_KEY_SEARCH)) {
            search = (String) param.get(PARAM_KEY_SEARCH);
        }
        // 过滤条件
        String filter = "";
        if (param.containsKey(PARAM_KEY_FILTER)) {
            filter = (String) param.get(PARAM_KEY_FILTER);
        }
        // rawFilter is consulted only when filter is null or empty, so a non-empty filter string
        // always wins. The filter service receives the formId as passed in, not the resolved real
        // id.
        if (StringUtils.isEmpty(filter)) {
            if (param.containsKey(PARAM_KEY_RAW_FILTER)) {
                // If the key is present with a null value, getOrDefault returns null rather than
                // the default, and isNotEmpty treats that null as empty.
                List<Map<String, Object>> rawFilter = (List<Map<String, Object>>) param.getOrDefault(PARAM_KEY_RAW_FILTER, Lists.newArrayList());
                if (CollectionUtils.isNotEmpty(rawFilter)) {
                    NoCodeFilterService noCodeFilterService = (NoCodeFilterService) ServiceFactory.getService("NoCodeFilterService");
                    filter = noCodeFilterService.getFilterStr(formId, rawFilter);
                }
            }

        }
        // 排序字段
        String orderBy = "";
        if (param.containsKey(PARAM_KEY_ORDER_BY)) {
            orderBy = (String) param.get(PARAM_KEY_ORDER_BY);
        }
        // 查询字段
        String select = "";
        if (param.containsKey(PARAM_KEY_SELECT)) {
            select = (String) param.get(PARAM_KEY_SELECT);
        }

        // With the defaults and no order_by, this gives "?page_size=20&page_no=1&order_by=".
        // Search, filter and select are appended only when non-blank, exactly as given.
        String queryStr = String.format("?page_size=%s&page_no=%s&order_by=%s", pageSize, pageNo, orderBy);
        if (StringUtils.isNotBlank(search)) {
            queryStr = queryStr + "&search=" + search;
        }
        if (StringUtils.isNotBlank(filter)) {
            queryStr = queryStr + "&filter=" + filter;
        }
        if (StringUtils.isNotBlank(select)) {
            queryStr = queryStr + "&select=" + select;
        }
        Map<String, Object> reqData = new HashMap(INITIAL_CAPACITY);

        Map<String, Object> data = new HashMap(INITIAL_CAPACITY);

        reqData.put("data", data);
        String rootUrl = UrlService.getDomainContextUrl();
        // With app "a1" and form number "f1" this yields "nocode/v2/a1/f1/?page_size=…". This path
        // has no leading slash and has a slash before the query string.
        String apiUrl = String.format("nocode/v2/%s/%s/%s", appId, realFormNumber, queryStr);
        String fullRequestUrl = String.format("%s%s", rootUrl, apiUrl);

        // Only search and the designer flag go into the query-string map. Paging, ordering,
        // selection and the filter reach the service through the param setters and the request's
        // last constructor argument.
        Map<String, String> queryStringMap = new HashMap<>(0);
        queryStringMap.put("search", search);
        queryStringMap.put(FROM_DESIGNER, "true");
        Map<String, String> reqHeaders = new HashMap<>(16);
        RestApiRequest<Map<String, Object>> request = new RestApiRequest<>(fullRequestUrl,
                apiUrl, queryStringMap, OperationType.QUERY, HttpMethod.GET, ApiVersion.TWO, appId, realFormNumber,
                reqData, reqHeaders, filter);
        RestApiQueryParam queryParam = new RestApiQueryParam(request);
        queryParam.setFormId(realFormNumber);
        queryParam.setAppNumber(appId);
        queryParam.setPage_size(pageSize);
        queryParam.setPage_no(pageNo);
        queryParam.setOrder_by(orderBy);
        // select字段处理
        if (StringUtils.isNotBlank(select)) {
            // Duplicate names collapse and field order is lost. Names are not trimmed, so "a, b"
            // gives "a" and " b".
            String[] splitFields = select.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);
            queryParam.setSelect(selectSet);
        }

        // The ids entry is used only when its value is a List; any other type is ignored. The
        // elements are not checked to be strings.
        if (param.containsKey(PARAM_KEY_SELECTEDIDS)) {
            Object obj = param.get(PARAM_KEY_SELECTEDIDS);
            if (obj instanceof List) {
                List<String> ids = (List<String>) obj;
                queryParam.setSelectedIds(ids);
            }
        }

        Map<String, Object> result = new HashMap<>();

        RestApiQueryResult resultData = this.invokeRestApiQuery(queryParam).getResponse().getData();

        // The requested page number and size are written back onto the result. The result is then
        // serialized to JSON and parsed back, so the caller gets plain nested maps instead of the
        // result object that the other methods return.
        if (resultData != null) {
            resultData.setPageNo(pageNo);
            resultData.setPageSize(pageSize);
            result.put("data", JsonUtil.parseJson2Map(JsonUtil.format(resultData)));
        }

        return result;
    }

    @Override
    public Map<String, Object> listConfig(String formId, Map<String, Object> param) {
        String realFormId = NcEntityTypeUtil.getRealBillEntityId(formId);
        // The form number here is derived from the formId as passed in, whereas query derives it
        // from the resolved real id.
        String realFormNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        String appId = MetadataDao.getAppIdByFormId(realFormId);
        // The URL uses appid/formid while the query-string map uses appId/formId. Both carry
        // env=1.
        String queryStr = String.format("?appid=%s&formid=%s&env=1", appId, realFormNumber);
        Map<String, Object> reqData = new HashMap(INITIAL_CAPACITY);

        Map<String, Object> data = new HashMap(INITIAL_CAPACITY);
        reqData.put("data", data);
        String rootUrl = UrlService.getDomainContextUrl();
        String apiUrl = String.format("/nocode/v2/nocode_sys/common/list_config/common/query%s", queryStr);
        String fullRequestUrl = String.format("%s%s", rootUrl, apiUrl);

        Map<String, String> queryStringMap = new HashMap<>(0);
        queryStringMap.put("appId", appId);
        queryStringMap.put("formId", realFormNumber);
        queryStringMap.put("env", "1");
        queryStringMap.put(FROM_DESIGNER, "true");
        Map<String, String> reqHeaders = new HashMap<>(16);
        // The request targets the system COMMON form rather than the user's form, while the app id
        // stays that of the user's form.
        RestApiRequest<Map<String, Object>> request = new RestApiRequest<>(fullRequestUrl,
                apiUrl, queryStringMap, OperationType.QUERY, HttpMethod.GET, ApiVersion.TWO, appId,
                SysServiceFormId.COMMON.getName(), reqData, reqHeaders, "");
        RestApiQueryParam queryParam = new RestApiQueryParam(request);
        queryParam.setFormId(SysServiceFormId.COMMON.getName());
        queryParam.setAppNumber(appId);

        Map<String, Object> result = new HashMap<>();
        RestApiQueryResult resultData = this.invokeRestApiQuery(queryParam).getResponse().getData();
        if (resultData != null) {
            result.put("data", resultData);
        }
        return result;
    }

    /**
     * 获取筛选项下拉数据
     */
    @Override
    public Map<String, Object> getFilterItemLook(String formId, Map<String, Object> param) {
        // formId is overwritten with the real bill entity id, and that id, not the form number, is
        // placed in the body.
        formId = NcEntityTypeUtil.getRealBillEntityId(formId);
        String enumField = (String) param.get("enumField");
        String queryStr = String.format("?getEnumData=true&enumField=%s", enumField);
        String appId = MetadataDao.getAppIdByFormId(formId);
        Map<String, Object> reqData = new HashMap(INITIAL_CAPACITY);
        Map<String, Object> data = new HashMap(INITIAL_CAPACITY);
        data.put(APPID, appId);
        data.put(FORMID, formId);
        // This body uses the key "filterrows", while getHeadFieldFilterItem reads "filterRows"
        // from its parameters.
        data.put("filterrows", param.get("filterrows"));
        data.put(DEFAULT_FILTER_ROWS, param.get(DEFAULT_FILTER_ROWS));
        reqData.put("data", data);
        String rootUrl = UrlService.getDomainContextUrl();
        String apiUrl = String.format("/nocode/v2/nocode_sys/bos_nocode_filterconfig%s", queryStr);
        String fullRequestUrl = String.format("%s%s", rootUrl, apiUrl);

        Map<String, String> queryStringMap = new HashMap<>(0);
        queryStringMap.put("getEnumData", "true");
        queryStringMap.put("enumField", enumField);

        Map<String, String> reqHeaders = new HashMap<>(16);
        // The request is marked as a QUERY and sent with POST. It is then dispatched through the
        // save service using a save param.
        RestApiRequest<Map<String, Object>> request = new RestApiRequest<>(fullRequestUrl,
                apiUrl, queryStringMap, OperationType.QUERY, HttpMethod.POST, ApiVersion.TWO, appId,
                SysServiceFormId.FILTER_CONFIG.getName(), reqData, reqHeaders, "");
        RestApiSaveParam saveParam = new RestApiSaveParam(request);
        saveParam.setFormId(SysServiceFormId.FILTER_CONFIG.getName());
        // The param's app number is fixed to "nocode_sys", while the request itself still carries
        // the form's app id.
        saveParam.setAppNumber("nocode_sys");
        // The same data map is also handed over as a one-element data list.
        List<Map<String, Object>> dataList = Lists.newArrayList(data);
        saveParam.setDataList(dataList);

        Map<String, Object> result = new HashMap<>();
        RestApiQueryResult resultData = this.invokeRestApiSave(saveParam).getResponse().getData();
        if (resultData != null) {
            result.put("data", resultData);
        }
        return result;
    }


    @Override
    public Map<String, Object> getHeadFieldFilterItem(String formId, Map<String, Object> param) {
        formId = NcEntityTypeUtil.getRealBillEntityId(formId);
        String headField = (String) param.get("headField");
        String appId = MetadataDao.getAppIdByFormId(formId);
        // The query string carries the real form id rather than a form number, together with the
        // requested head field.
        String queryStr = String.format("?appid=%s&formid=%s&env=1&head_field=%s", appId, formId, headField);
        String rootUrl = UrlService.getDomainContextUrl();
        String apiUrl = String.format("/nocode/v2/nocode_sys/bos_nocode_filterconfig%s", queryStr);
        String fullRequestUrl = String.format("%s%s", rootUrl, apiUrl);

        Map<String, String> queryStringMap = new HashMap<>(0);
        queryStringMap.put(APPID, appId);
        queryStringMap.put(FORMID, formId);
        queryStringMap.put("env", "1");
        queryStringMap.put(FROM_DESIGNER, "true");
        queryStringMap.put("head_field", headField);
        // Unlike the other methods, this body is flat: the filter keys sit at the top level
        // instead of under "data".
        Map<String, Object> reqData = new HashMap(INITIAL_CAPACITY);
        reqData.put("filter", "");
        reqData.put("filterRows", param.get("filterRows"));
        reqData.put(DEFAULT_FILTER_ROWS, param.get(DEFAULT_FILTER_ROWS));
        Map<String, String> reqHeaders = new HashMap<>(16);
        // The request names the COMMON system form, while the query param below names
        // FILTER_CONFIG.
        RestApiRequest<Map<String, Object>> request = new RestApiRequest<>(fullRequestUrl,
                apiUrl, queryStringMap, OperationType.QUERY, HttpMethod.GET, ApiVersion.TWO, appId,
                SysServiceFormId.COMMON.getName(), reqData, reqHeaders, "");
        RestApiQueryParam queryParam = new RestApiQueryParam(request);
        queryParam.setFormId(SysServiceFormId.FILTER_CONFIG.getName());
        queryParam.setAppNumber(appId);

        Map<String, Object> result = new HashMap<>();
        RestApiQueryResult resultData = this.invokeRestApiQuery(queryParam).getResponse().getData();
        if (resultData != null) {
            result.put("data", resultData);
        }
        return result;
    }

    @Override
    public Map<String, Object> getSvgLine() {
        // Takes no input: it queries a fixed system path and uses the single-record dispatch path,
        // so no rows are re-set.
        String appId = "nocode_sys";
        String rootUrl = UrlService.getDomainContextUrl();
        String apiUrl = "/nocode/v2/nocode_sys/common/svgs/line";
        String fullRequestUrl = String.format("%s%s", rootUrl, apiUrl);
        RestApiRequest<Map<String, Object>> request = new RestApiRequest<>(fullRequestUrl,
                apiUrl, new HashMap<>(), OperationType.QUERY, HttpMethod.GET, ApiVersion.TWO, appId,
                SysServiceFormId.COMMON.getName(), new HashMap<>(), new HashMap<>(16), "");
        RestApiQueryParam queryParam = new RestApiQueryParam(request);
        queryParam.setFormId(SysServiceFormId.COMMON.getName());
        queryParam.setAppNumber(appId);
        Map<String, Object> result = new HashMap<>();
        RestApiQuerySingleResult resultData = this.invokeRestApiSingleQuery(queryParam).getResponse().getData();
        if (resultData != null) {
            result.put("data", resultData);
        }
        return result;
    }

    @Override
    public Map<String, Object> getEntryData(Map<String, Object> param) {
        // The map must hold all these keys. pageSize and pageNo must be Integer values: a missing
        // one throws NullPointerException on unboxing, and a String throws ClassCastException.
        String appId = (String) param.get("appId");
        String formId = (String) param.get("formId");
        String pkId = (String) param.get("pkId");
        int pageSize = (int) param.get("pageSize");
        int pageNo = (int) param.get("pageNo");
        String entry = (String) param.get("entry");
        // For app "a", form "f", pkId "1001", size 10, page 2 and entry "e", this gives
        // "/nocode/v2/a/f/1001?page_size=10&page_no=2&entry=e".
        String apiUrl = String.format("/nocode/v2/%s/%s/%s?page_size=%d&page_no=%d&entry=%s", appId, formId, pkId,
                pageSize, pageNo, entry);
        String rootUrl = UrlService.getDomainContextUrl();
        String fullRequestUrl = String.format("%s%s", rootUrl, apiUrl);

        Map<String, String> httpQueryString = new HashMap<>(16);

        // Every parameter entry, including appId and pageSize, is copied into the query-string map
        // as a string. A null value throws NullPointerException at toString.
        param.forEach((k, v) -> {
            if (v instanceof String) {
                httpQueryString.put(k, (String) v);
            } else {
                httpQueryString.put(k, v.toString());
            }
        });
        RestApiRequest<Map<String, Object>> request = new RestApiRequest<>(fullRequestUrl,
                apiUrl, httpQueryString, OperationType.QUERY, HttpMethod.GET, ApiVersion.TWO, appId,
                formId, new HashMap<>(), new HashMap<>(16), "");
        RestApiQueryParam queryParam = new RestApiQueryParam(request);
        queryParam.setFormId(formId);
        queryParam.setAppNumber(appId);
        // Replaces the empty filter given to the constructor, so pkId "1001" becomes the filter
        // "id EQ 1001".
        queryParam.getRequest().setFilter("id EQ " + pkId);
        queryParam.setPage_no(pageNo);
        queryParam.setPage_size(pageSize);
        Map<String, Object> result = new HashMap<>();
        RestApiQueryResult resultData = this.invokeRestApiQuery(queryParam).getResponse().getData();
        if (resultData != null) {
            result.put("data", resultData);
        }
        return result;

    }

    /**
     * 单条记录的查询
     */
    private RestApiServiceData<RestApiQuerySingleResult> invokeRestApiSingleQuery(RestApiQueryParam param) {
        // Dispatches to the same service name as the list query, but the reply is cast to the
        // single-record result type.
        return (RestApiServiceData<RestApiQuerySingleResult>) DispatchApiServiceHelper.invokeApiService(QueryRestApiService.class.getSimpleName(), param);
    }

    /**
     * 基础查询
     */
    private RestApiServiceData<RestApiQueryResult> invokeRestApiQuery(RestApiQueryParam param) {
        RestApiServiceData<RestApiQueryResult> queryResult = (RestApiServiceData<RestApiQueryResult>) DispatchApiServiceHelper.invokeApiService(QueryRestApiService.class.getSimpleName(), param);
        // When a dynamic-object result was requested, the reply is returned untouched.
        if (param.isDyObjResult()) {
            return queryResult;
        }
        try {
            // The rows the result already holds are passed back through setRows. Any exception,
            // including a null response or null data, is logged at debug level and swallowed, so
            // the caller still receives queryResult.
            queryResult.getResponse().getData().setRows(queryResult.getResponse().getData().getRows());
        } catch (Exception e) {
            logger.debug("set rows failed", e);
        }
        return queryResult;
    }
    /**
     * 保存请求
     */
    private RestApiServiceData<RestApiQueryResult> invokeRestApiSave(RestApiSaveParam param) {
        // Follows the same steps as the list query, with no dynamic-object check before the rows
        // are re-set.
        RestApiServiceData<RestApiQueryResult> queryResult = (RestApiServiceData<RestApiQueryResult>) DispatchApiServiceHelper.invokeApiService(SaveRestApiService.class.getSimpleName(), param);
        try {
            queryResult.getResponse().getData().setRows(queryResult.getResponse().getData().getRows());
        } catch (Exception e) {
            logger.debug("set rows failed", e);
        }
        return queryResult;
    }
}
