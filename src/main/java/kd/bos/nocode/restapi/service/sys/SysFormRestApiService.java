/*
 * Answers the system-form REST calls. query checks the form id first: a filter-config form gets
 * its list columns. Otherwise the path after "/common/" chooses between a form's list config and
 * an SVG icon set, and any other path is rejected. save serves only the filter-config request for
 * a field's distinct values. Both read the form through getFormId, which takes formid from the
 * query string or the request data and turns that number into a metadata id. Every list result
 * goes through toResult, so totalCount always equals the number of rows.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.sys.SysServiceFormId;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.IOUtil;
import kd.bos.nocode.restapi.service.RestApiServiceUtil;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The platform's own forms the REST API addresses (SysServiceFormId):
 * <ul>
 * <li>common, ".../common/list_config/common/query?formid=": the list configuration of a form, its
 * columns (listItemConfig, kept in the no-code cache) and the same columns under the form's groups
 * (listTreeConfig);</li>
 * <li>common, ".../common/svgs/{set}" (line): the icons of the set, SVG text by name;</li>
 * <li>bos_nocode_filterconfig: the filter items of a form (its list columns) by query, or the one
 * of head_field with the values the form's records hold; by save with getEnumData=true, the values
 * of enumField. Values are of the records that pass the filter rows sent ({fieldName, compareType,
 * value}).</li>
 * </ul>
 */
public class SysFormRestApiService {

    private static final String PROJECT = "bos-nocode-restapi";
    private static final String COMMON_PATH = "/common/";

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static RestApiServiceData query(RestApiQueryParam param) {
        Map<String, String> queryString = param.getRequest().getHttpQueryString();
        // The filter-config form is recognised by its form id before the URL path is looked at, so
        // it takes this branch whatever path it came on.
        if (SysServiceFormId.parse(param.getFormId()) == SysServiceFormId.FILTER_CONFIG) {
            String formId = getFormId(param);
            List<Map<String, Object>> items = ListConfigUtils.getListItemConfig(formId);
            String headField = RestApiServiceUtil.getParameter(queryString, "head_field");
            if (StringUtils.isNotBlank(headField)) {
                // The column is matched on ListConfigUtils.NUMBER and the first match is used. A
                // head_field that names no column throws fieldNotFound.
                Map<String, Object> item = items.stream().filter(i -> headField.equals(i.get(ListConfigUtils.NUMBER)))
                        .findFirst().orElseThrow(() -> fieldNotFound(headField));
                // Only the chosen column is returned, with its distinct record values added under
                // "values".
                item.put("values", getFieldValues(formId, headField, param));
                items = Collections.singletonList(item);
            }
            return RestApiServiceData.ofTrue(toResult(items));
        }
        String url = param.getRequest().getUrl();
        // This keeps the part of the path after "/common/" and drops any query string. Example:
        // "/v2/app1/common/svgs/line?x=1" is split to "/v2/app1/common/svgs/line", and cutting
        // after "/common/" leaves "svgs/line". A URL without "/common/" gives "" and falls through
        // to unsupported.
        String path = url.contains(COMMON_PATH) ? url.split("\\?")[0].substring(url.indexOf(COMMON_PATH) + COMMON_PATH.length()) : "";
        if ("list_config/common/query".equals(path)) {
            String formId = getFormId(param);
            Map<String, Object> config = new LinkedHashMap<>();
            config.put(ListConfigUtils.LIST_ITEM_CONFIG, ListConfigUtils.getListItemConfig(formId));
            // The tree config is built from a second read of the item config.
            config.put(ListConfigUtils.LIST_TREE_CONFIG,
                    ListConfigUtils.getListTreeConfig(formId, ListConfigUtils.getListItemConfig(formId), false));
            return RestApiServiceData.ofTrue(toResult(Collections.singletonList(config)));
        }
        // \w+ allows only letters, digits and underscores in the set name, so slashes and dots
        // never reach the resource lookup. Example: "svgs/line" reads set "line".
        Map<String, Object> icons = path.matches("svgs/\\w+") ? readIconSet(path.substring("svgs/".length())) : null;
        // icons is null both for a path that is not an icon path and for a set with no resource,
        // and both report the URL as unsupported.
        if (icons == null) {
            throw unsupported(url);
        }
        return RestApiServiceData.ofTrue(new RestApiQuerySingleResult(icons));
    }

    /**
     * The SVG texts by icon name of an icon set (the resource /nocode/svgs/{set}.json, in its
     * order); null when there is no such set.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readIconSet(String set) {
        // getResourceAsStream gives null when there is no such resource, which becomes the null
        // result. try-with-resources closes the stream on every path.
        try (InputStream in = SysFormRestApiService.class.getResourceAsStream("/nocode/svgs/" + set + ".json")) {
            return in == null ? null
                    : JSON.parseObject(new String(IOUtil.getByteArray(in), StandardCharsets.UTF_8), LinkedHashMap.class, Feature.OrderedField);
        } catch (IOException e) {
            throw new RestApiException(e);
        }
    }

    @SuppressWarnings({"rawtypes"})
    public static RestApiServiceData save(RestApiSaveParam param) {
        Map<String, String> queryString = param.getRequest().getHttpQueryString();
        // Both conditions must hold: the filter-config form and getEnumData=true, compared without
        // regard to case. Any other save is unsupported.
        if (SysServiceFormId.parse(param.getFormId()) != SysServiceFormId.FILTER_CONFIG
                || !"true".equalsIgnoreCase(RestApiServiceUtil.getParameter(queryString, "getEnumData"))) {
            throw unsupported(param.getRequest().getUrl());
        }
        String enumField = RestApiServiceUtil.getParameter(queryString, "enumField");
        // A blank or unknown enumField is rejected inside getFieldValues.
        return RestApiServiceData.ofTrue(toResult(getFieldValues(getFormId(param), enumField, param)));
    }

    /** The saved form's id, from the formid parameter of the query string or of the request data. */
    private static String getFormId(RestApiParam param) {
        // The query string takes precedence. The request data is searched only when the query
        // string has no formid.
        String formNumber = RestApiServiceUtil.getParameter(param.getRequest().getHttpQueryString(), "formid");
        if (StringUtils.isBlank(formNumber)) {
            // The key is matched without regard to case, and the first matching entry in map order
            // wins.
            Object value = getRequestData(param.getRequest()).entrySet().stream()
                    .filter(e -> "formid".equalsIgnoreCase(e.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
            formNumber = value == null ? null : value.toString();
        }
        if (StringUtils.isBlank(formNumber)) {
            throw new RestApiException(ResManager.loadKDString("请求参数 formid 为空", "SysFormRestApiService_0", PROJECT));
        }
        // The number is turned into a form id. An unknown number gives null and the "form does not
        // exist" error.
        String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
        if (formId == null) {
            throw new RestApiException(ResManager.loadKDString("表单不存在", "SysFormRestApiService_1", PROJECT));
        }
        return formId;
    }

    /** The values of the field among the form's records that pass the request's filter rows, each once, in order. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getFieldValues(String formId, String field, RestApiParam param) {
        MainEntityType type = RestApiServiceUtil.getEntityType(formId);
        // The field must be a direct property of the entity type. A blank name or one that
        // getProperty does not find throws fieldNotFound.
        if (StringUtils.isBlank(field) || type.getProperty(field) == null) {
            throw fieldNotFound(field);
        }
        List<Map<String, Object>> filterRows = new ArrayList<>();
        for (Map.Entry<String, Object> entry : getRequestData(param.getRequest()).entrySet()) {
            // filterRows and defaultFilterRows, in any case, are merged into one list of rows.
            if ("filterRows".equalsIgnoreCase(entry.getKey()) || "defaultFilterRows".equalsIgnoreCase(entry.getKey())) {
                // A JSON string is parsed into a list, and a list is used as it is. Values of any
                // other type are ignored.
                Object rows = entry.getValue() instanceof String ? JSON.parseArray((String) entry.getValue()) : entry.getValue();
                if (rows instanceof List) {
                    filterRows.addAll((List<Map<String, Object>>) rows);
                }
            }
        }
        NoCodeDefValueCalculatorService calculator = (NoCodeDefValueCalculatorService) ServiceFactory.getService("NoCodeDefValueCalculatorService");
        // The no-code calculator service turns the filter rows into QFilters for the entity.
        QFilter[] filters = calculator.getFilters(filterRows, type.getName());
        Set<Object> values = new LinkedHashSet<>();
        // The query selects only the field and orders by the same field, so row.get(0) is that
        // field's value.
        for (DynamicObject row : QueryServiceHelper.query(type.getName(), field, filters, field)) {
            // Nulls are skipped, and the LinkedHashSet drops repeats while keeping first-seen
            // order. Example: A, null, A, B gives [{value: A}, {value: B}].
            if (row.get(0) != null) {
                values.add(row.get(0));
            }
        }
        List<Map<String, Object>> list = new ArrayList<>(values.size());
        for (Object value : values) {
            list.add(Collections.singletonMap("value", value));
        }
        return list;
    }

    /** The request's data: its "data" map when it has one, else the request body itself. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getRequestData(RestApiRequest<Map<String, Object>> request) {
        // A request with no data acts as an empty map, so getFormId then falls through to the
        // blank-formid error.
        Map<String, Object> data = request.getData() == null ? Collections.emptyMap() : request.getData();
        // Only one level of "data" is unwrapped.
        return data.get("data") instanceof Map ? (Map<String, Object>) data.get("data") : data;
    }

    private static RestApiQueryResult toResult(List<Map<String, Object>> rows) {
        RestApiQueryResult result = new RestApiQueryResult();
        result.setRows(rows);
        // totalCount is the size of the returned list, not a count in the database.
        result.setTotalCount(rows.size());
        return result;
    }

    private static RestApiException fieldNotFound(String field) {
        return new RestApiException(String.format(ResManager.loadKDString("字段 %s 不存在", "SysFormRestApiService_2", PROJECT), field));
    }

    private static RestApiException unsupported(String url) {
        return new RestApiException(String.format(ResManager.loadKDString("不支持请求地址 %s", "SysFormRestApiService_3", PROJECT), url));
    }
}
