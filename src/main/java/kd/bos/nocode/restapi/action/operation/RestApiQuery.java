/*
 * Turns a paged list query's HTTP query string into a RestApiQueryParam and hands it to the query
 * API service, looked up by name. The constructor parses and range-checks page_no and page_size
 * once and stores them in fields, so a bad value fails when the operation is built, before invoke
 * runs. invoke then copies the request's identity, the share-id header, ordering, field selection
 * and the dynobj flag into the parameter. It adds the stored paging values and dispatches the
 * parameter.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * 简单查询接口
 */
public class RestApiQuery extends AbstractEntryRestApiOperation<RestApiQueryResult> {

    /**
     * Upper bound for page_size. With the lower bound 1, it is also passed into the range error
     * message, so page_size=10001 is rejected with that range shown.
     */
    public static final int MAX_PAGE_SIZE = 10000;
    /**
     * Applies only when page_size is absent; a present value replaces it, and an invalid one
     * throws rather than falling back to this default.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;
    private static final Log logger = LogFactory.getLog(RestApiQuery.class);
    private int pageSize;
    private int pageNo;

    public RestApiQuery(RestApiRequest<Map<String, Object>> request) {
        super(request);
        Map<String, String> httpQueryString = request.getHttpQueryString();
        // page_no is optional and defaults to 1. A present value must convert to an int above
        // zero, so "0", "-3" and "abc" all raise the same message.
        Object pageNoObj = httpQueryString.get("page_no");
        if (pageNoObj != null) {
            try {
                // Any conversion failure from DataUtil.toInt is reported as the same page-number
                // message, so callers never see the underlying parse error.
                this.pageNo = DataUtil.toInt(pageNoObj);
            } catch (Exception e) {
                throw new RestApiException("页码pageNo必须是大于0的正整数");
            }
            if (this.pageNo <= 0) {
                throw new RestApiException("页码pageNo必须是大于0的正整数");
            }
        } else {
            this.pageNo = 1;
        }
        // The default is set before the lookup so the absent case needs no else branch.
        pageSize = DEFAULT_PAGE_SIZE;
        Object pageSizeObj = httpQueryString.get("page_size");
        if (pageSizeObj != null) {
            try {
                pageSize = DataUtil.toInt(pageSizeObj);
            } catch (Exception e) {
                throw new RestApiException("页大小page_size的取值范围是[%d, %d]的正整数", 1, MAX_PAGE_SIZE);
            }
            // Checked after conversion, so page_size=0 converts fine and is rejected here, while 1
            // and 10000 both pass.
            if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
                throw new RestApiException("页大小page_size的取值范围是[%d, %d]的正整数", 1, MAX_PAGE_SIZE);
            }
        }
    }
    @Override
    public RestApiServiceData<RestApiQueryResult> invoke() {
        RestApiQueryParam param = new RestApiQueryParam(this.request);
        param.setApiVersion(this.request.getApiVersion());
        param.setAppNumber(this.request.getAppNumber());
        param.setFormId(this.request.getFormId());
        param.setFormNumber("");
        param.setSelectedIds(this.request.getIds());
        Map<String, String> requestHeaders = this.request.getRequestHeaders();
        // Headers may be absent. When present, the name noCodeShareId is matched
        // case-insensitively, and if several keys match in different cases, the last one iterated
        // wins.
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                if (entry.getKey().equalsIgnoreCase("noCodeShareId")) {
                    param.setShareId(entry.getValue());
                }
            }
        }
        Map<String, String> httpQueryString = this.request.getHttpQueryString();
        String orderBy = httpQueryString.get("order_by");
        // A blank order_by leaves the parameter's ordering untouched.
        if (StringUtils.isNotBlank(orderBy)) {
            param.setOrder_by(orderBy);
        }
        param.setPage_size(this.pageSize);
        param.setPage_no(this.pageNo);
        String select = httpQueryString.get("select");
        if (StringUtils.isNotBlank(select)) {
            // select is a comma list. For example, "name,age,name" becomes the set {name, age}:
            // duplicates collapse and order is lost. Pieces are not trimmed, so "name, age" keeps
            // " age" with its leading space.
            String[] splitFields = select.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);
            param.setSelect(selectSet);
        }
        String dynObj = httpQueryString.get("dynobj");
        // Only a value that Boolean.parseBoolean reads as true (case-insensitive "true") turns the
        // flag on. Absent, blank, "1" or "yes" all set it false explicitly.
        if (StringUtils.isNotBlank(dynObj) && Boolean.parseBoolean(dynObj)) {
            param.setDyObjResult(true);
        } else {
            param.setDyObjResult(false);
        }
        // Writes fromListSchema=true into the query-string map reached through the parameter's
        // request just before dispatch.
        param.getRequest().getHttpQueryString().put("fromListSchema", Boolean.TRUE.toString());
        // The service is found by QueryRestApiService's simple name and receives the parameter as
        // its only argument. The raw cast adapts the returned data to the declared result type.
        return (RestApiServiceData) DispatchApiServiceHelper.invokeApiService(QueryRestApiService.class.getSimpleName(), new Object[]{param});
    }
}
