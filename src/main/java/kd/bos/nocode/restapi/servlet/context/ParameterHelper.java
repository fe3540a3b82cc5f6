/*
 * Turns the current servlet request into API parameters and then into a RestApiRequest describing
 * what the call should do. processParameter runs first: it picks one of three readers (multipart,
 * query or form-encoded, raw body) and each stores what it reads in RestApiContext.
 * getRequestParameter and getRestApiRequest later read that shared context back. Path segments of
 * the context URL then decide the operation (query, tree query, delete, batch, print, save and
 * others), the filter and the primary key. A fixed set of direct services is also loaded by
 * reflection so that matching URLs can be routed to them.
 */
package kd.bos.nocode.restapi.servlet.context;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.sys.SysServiceFormId;
import kd.bos.nocode.restapi.common.constant.ApiVersion;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.constant.OperationType;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;
import kd.bos.nocode.restapi.servlet.utils.ApiUtil;
import kd.bos.nocode.utils.URLCodecUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 从请求中提取和解析参数
 * 区分请求参数类型：commonParameter和InputStreamContent
 * commonParameter：Get或FORM
 * InputStreamContent：除了commonParameter以外的请求类型
 * Multipart的FORM Data则是另外考虑
 */
public class ParameterHelper {

    private static final Log log = LogFactory.getLog(ParameterHelper.class);

    /**
     * Class names of the services that isDirectRequest can hand a URL to. Being a HashSet, its
     * iteration order, and so the order in which services are tried, is not defined.
     */
    private static final Set<String> directSet = new HashSet<>();

    static {
        directSet.add("kd.bos.nocode.restapi.service.sys.common.IconServiceQueryImpl");
        directSet.add("kd.bos.nocode.restapi.service.sys.AppExportServiceImpl");
    }
    /**
     * Built once when the class loads, after the static block has filled directSet. A class that
     * cannot be found, instantiated or cast is logged and dropped by the null filter, so the list
     * holds only services that were created.
     */
    private static final List<DirectRestApiService> directServices = directSet.stream().map(c -> {
        try {
            return (DirectRestApiService)Class.forName(c).newInstance();
        } catch (Exception e) {
            log.warn(e);
            return null;
        }
    }).filter(Objects::nonNull).collect(Collectors.toList());


    private ParameterHelper() {
    }

    /**
     * 获取API请求参数
     */
    public static Map<String, Object> getRequestParameter() {
        // Never returns null. It returns either the map stored under "Request.Arg0" or a freshly
        // built query-parameter map. Any failure, including the cast of the stored value, is
        // rethrown as a RestApiException carrying the bad-request status.
        try {
            Map<String, Object> contextMap = RestApiContext.contextMap();
            // This is the same key that getInputStreamContent passes to addParameter for a parsed
            // body.
            Map<String, Object> requestData = (Map<String, Object>)contextMap.get("Request.Arg0");
            if (requestData == null) {
                //没有请求体参数时，按查询参数组装
                requestData = getQueryParameter(contextMap);
            }
            return requestData;
        } catch (Exception ex) {
            throw new RestApiException(RestApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                "An error occurred while getting the request parameters: " + ex.getMessage(), ex);
        }
    }

    /**
     * 从请求中得到参数，按请求类型分别处理
     */
    public static void processParameter() {
        try {
            // Must run before getRequestParameter or getRestApiRequest, because those only read
            // what the readers below put into RestApiContext.
            HttpServletRequest request = RestApiContext.getRequest();
            // Set before any parameter or body is read, so the servlet container decodes form
            // values as UTF-8. getMultipartContent also reads this encoding back for its plain
            // fields.
            request.setCharacterEncoding("UTF-8");
            // Checked first because a multipart POST is neither a GET nor form-urlencoded. Without
            // this check it would fall through to the raw-body reader.
            if (ServletFileUpload.isMultipartContent(request)) {
                //multipart/form-data
                getMultipartContent(request);
            }
            else if (isCommonParameter(request)) {
                //GET请求或Content-Type: application/x-www-form-urlencoded
                getFormContent(request);
            }
            else {
                //除了GET和multipart/form-data要单独处理
                getInputStreamContent(request);
            }
        } catch (Exception ex) {
            throw new RestApiException(RestApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                "An error occurred while getting the request parameters: " + ex.getMessage(), ex);
        }
    }

    /**
     * Copies every query or form parameter into the context. A name with one value is stored as a
     * String, and a name with several values is stored as the whole String array. A name whose
     * array CollectionUtil reports as empty is skipped.
     */
    public static void getFormContent(HttpServletRequest request) {
        Enumeration<String> paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String fieldName = paramNames.nextElement();
            String[] fieldValues = request.getParameterValues(fieldName);
            if (!CollectionUtil.isEmpty(fieldValues)) {
                if (fieldValues.length == 1) {
                    //fieldValue已经解码，通过getParameterValues获取，只有1个值则取第一个
                    String fieldValue = fieldValues[0];
                    RestApiContext.addParameter(fieldName, fieldValue);
                }
                else {
                    RestApiContext.addParameter(fieldName, fieldValues);
                }
            }
        }
    }

    /**
     * Reads the whole body as text and stores it twice: as the raw input parameter and, after
     * getXMLJsonData, as the "Request.Arg0" value.
     */
    public static void getInputStreamContent(HttpServletRequest request) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream is = request.getInputStream();
        // The body is read as UTF-8, the request encoding processParameter sets. Every line,
        // including the last one, gets "\r\n" appended, so the raw input always ends with a line
        // break unless the body is empty.
        InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
        BufferedReader br = new BufferedReader(isr);
        String str;
        while ((str = br.readLine()) != null) {
            sb.append(str);
            sb.append("\r\n");
        }
        String data = sb.toString();

        // Stored before parsing, so the raw text is already in the context even when
        // getXMLJsonData then throws on invalid JSON.
        RestApiContext.setInputParameter(data);
        Object paraValue = getXMLJsonData(data);//inputstream 为json或xml
        RestApiContext.addParameter("Request.Arg0", paraValue);
    }

    /**
     * Parses the body with default DiskFileItemFactory settings, which consumes the request input
     * stream. Plain fields become String parameters. Uploaded files become RestApiFile entries
     * stored with setData under their field name.
     */
    public static void getMultipartContent(HttpServletRequest request) throws FileUploadException, IOException {
        DiskFileItemFactory diskFileFactory = new DiskFileItemFactory();
        ServletFileUpload sfu = new ServletFileUpload(diskFileFactory);
        @SuppressWarnings("unchecked")
        List<FileItem> list = sfu.parseRequest(request);
        Iterator<FileItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            FileItem fileItem = iterator.next();
            if (fileItem.isFormField()) {
                //普通Field
                String charset = request.getCharacterEncoding();
                // When reached through processParameter, the charset is the UTF-8 set there.
                // Without a charset, FileItem.getString falls back to its own default.
                String value = charset != null ? fileItem.getString(charset) : fileItem.getString();
                RestApiContext.addParameter(fileItem.getFieldName(), value);
            }
            else {
                //file
                //跳过没有文件名的文件
                if (StringUtil.isNotEmpty(fileItem.getName())) {
                    byte[] fileData = ApiStreamUtil.getBytesByFileItem(fileItem);
                    RestApiFile fileInfo = new RestApiFile(fileItem.getName(), fileItem.getContentType(), false, fileData);
                    RestApiContext.setData(fileItem.getFieldName(), fileInfo);
                }
            }
        }
    }

    /**
     * A GET is always treated as plain parameters, whatever its Content-Type. For other methods
     * startsWith also accepts a suffix such as "; charset=UTF-8". A missing header becomes ""
     * through getHeader, so the result is false.
     */
    public static boolean isCommonParameter(HttpServletRequest request) {
        if ("GET".equalsIgnoreCase(request.getMethod()))
            return true;
        return getHeader(request, "Content-Type").startsWith("application/x-www-form-urlencoded");
    }

    /**
     * Returns "" instead of null for a missing request or header, so callers can chain string
     * calls without null checks.
     */
    private static String getHeader(HttpServletRequest request, String key) {
        if (request == null)
            return "";
        String value = request.getHeader(key);
        return value == null ? "" : value;
    }

    /**
     * Shallow copy of the given map into a new flat map of the same size, with no "data" wrapper
     * added, unlike getQueryParameter.
     */
    public static Map<String, Object> getQueryParaWithoutDataNode(Map<String, Object> requestData) {
        Map<String, Object> para = new HashMap<>(requestData.size());
        for (Map.Entry<String, Object> entry : requestData.entrySet()) {
            para.put(entry.getKey(), entry.getValue());
        }
        return para;
    }


    /**
     * Splits flat parameters into control keys and data. page_no and page_size go through
     * DataUtil.toInt, select and order_by through toStr, and dynobj through toBoolean, and all of
     * these stay at the top level. Every other key goes into the nested "data" map. For example,
     * {page_no:"2", name:"x"} becomes {page_no:<int of "2">, data:{name:"x"}}.
     */
    public static Map<String, Object> getQueryParameter(Map<String, Object> requestData) {
        Map<String, Object> para = new HashMap<>(10);
        Map<String, Object> data = new HashMap<>(10);
        para.put("data", data);

        for (Map.Entry<String, Object> entry : requestData.entrySet()) {
            if (entry.getKey().equals("page_no")) {
                para.put("page_no", DataUtil.toInt(entry.getValue()));
            }
            else if (entry.getKey().equals("page_size")) {
                para.put("page_size", DataUtil.toInt(entry.getValue()));
            }
            else if (entry.getKey().equals("select")) {
                para.put("select", DataUtil.toStr(entry.getValue()));
            }
            else if (entry.getKey().equals("order_by")) {
                para.put("order_by", DataUtil.toStr(entry.getValue()));
            }
            else if (entry.getKey().equals("dynobj")) {
                para.put("dynobj", DataUtil.toBoolean(entry.getValue()));
            }
            else {
                data.put(entry.getKey(), entry.getValue());
            }
        }
        // Adds the "id" taken from the URL path, if there is one, so a GET like ".../form/123"
        // carries id=123 in data even without a query parameter.
        parseUrl2data(data);
        return para;
    }


    /**
     * Delete is tested before query. isDeleteWithId needs POST and isQueryWithId needs GET, so at
     * most one branch can add an "id" entry. The entry is added only when both key and value are
     * non-null.
     */
    private static void parseUrl2data(Map<String, Object> data) {
        if (isDeleteWithId()) {
            Pair<String, String> deleteParam = parseUrlToParameterDelete();
            if (deleteParam.getKey() != null && deleteParam.getValue() != null) {
                data.put(deleteParam.getKey(), deleteParam.getValue());
            }
        }
        else if (isQueryWithId()) {
            Pair<String, String> queryParam = parseUrlToParameterQuery();
            if (queryParam.getKey() != null && queryParam.getValue() != null) {
                data.put(queryParam.getKey(), queryParam.getValue());
            }
        }
    }

    /**
     * Same rule as parseUrl2data, applied to the String-valued query-string map. A URL-derived
     * "id" replaces any "id" already taken from the query string.
     */
    private static void parseUrl2QueryStringMap(Map<String, String> data) {
        if (isDeleteWithId()) {
            Pair<String, String> deleteParam = parseUrlToParameterDelete();
            if (deleteParam.getKey() != null && deleteParam.getValue() != null) {
                data.put(deleteParam.getKey(), deleteParam.getValue());
            }
        }
        else if (isQueryWithId()) {
            Pair<String, String> queryParam = parseUrlToParameterQuery();
            if (queryParam.getKey() != null && queryParam.getValue() != null) {
                data.put(queryParam.getKey(), queryParam.getValue());
            }
        }
    }

    /**
     * 从request获取HTTP Header信息
     */
    public static Map<String, String> getHttpHeaders(HttpServletRequest request) {
        // If a header name repeats, only the value returned by getHeader is kept, which under the
        // Servlet API is the first one. A null header enumeration yields an empty map.
        Map<String, String> headers = new HashMap<String, String>(16);
        Enumeration<String> headerNames = request.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                headers.put(headerName, request.getHeader(headerName));
            }
        }

        return headers;
    }

    /**
     * setHeader replaces any value already set for the same name. A null map leaves the response
     * unchanged.
     */
    public static void setResponseHeaders(HttpServletResponse response, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                response.setHeader(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * 根据请求抽出请求判断需要的字段，并以RestApiRequest的格式返回
     */
    public static RestApiRequest<Map<String, Object>> getRestApiRequest() {
        // Relies on processParameter having already filled the context. reqData is never null
        // here, which isPostQuery below depends on.
        Map<String, Object> reqData = ParameterHelper.getRequestParameter();
        HttpServletRequest request = RestApiContext.getRequest();
        RestApiContext context = RestApiContext.getContext();
        String fullRequestUrl = RestApiContext.getRequest().getRequestURL().toString();
        String apiUrl = ParameterHelper.getApiUrl(request);
        String formId = ParameterHelper.getFormIdFromApiUrl(apiUrl);
        // A recognised system service id is replaced by its canonical name. Any other form id is
        // kept exactly as it appears in the URL.
        SysServiceFormId parsedFormId = SysServiceFormId.parse(formId);
        if (parsedFormId != SysServiceFormId.NONE) {
            formId = parsedFormId.getName();
        }

        String appId = ParameterHelper.getAppIdFromApiUrl(apiUrl);
        ApiVersion apiVersion = getAppVersionFromApiUrl(apiUrl);
        Map<String, String> queryStringMap = ParameterHelper.getQueryStringMap();

        Map<String, String> reqHeaders = getHttpHeaders(RestApiContext.getRequest());

        OperationType operationType = null;
        String filter = ParameterHelper.getFilter(context, queryStringMap, reqData);
        List<String> selectedIds = getSelectedIds(context, queryStringMap, reqData);
        // For GET the result is QUERY, or TREE_QUERY when the fourth URL segment is "tree".
        // Methods other than GET and POST leave operationType null.
        if (context.getMethod().compareTo(HttpMethod.GET) == 0) {
            operationType = OperationType.QUERY;
            if (ParameterHelper.isTreeQuery()) {
                operationType = OperationType.TREE_QUERY;
            }
        }
        else if (context.getMethod().compareTo(HttpMethod.POST) == 0) {
            // The order of these POST checks sets priority. A delete or batch URL wins over the
            // image and attachment forms, those forms win over a body containing "filter", and
            // PRINT or SAVE is chosen only when nothing earlier matched.
            if (ParameterHelper.isDelete()) {
                operationType = OperationType.DELETE;
            }
            else if (ParameterHelper.isBatch()) {
                operationType = OperationType.BATCH;
            }
            else if ("image".equalsIgnoreCase(formId)) {
                operationType = OperationType.IMAGE;
            }
            else if ("attachment".equalsIgnoreCase(formId)) {
                operationType = OperationType.ATTACHMENT;
            }
            else if (ParameterHelper.isPostQuery(reqData)) {
                operationType = OperationType.QUERY;
                if (ParameterHelper.isTreeQuery()) {
                    operationType = OperationType.TREE_QUERY;
                }
            }
            else {
                if (ParameterHelper.isPrint()) {
                    operationType = OperationType.PRINT;
                }
                else {
                    operationType = OperationType.SAVE;
                }
            }
        }
        
        RestApiRequest<Map<String, Object>> restApiRequest = new RestApiRequest(fullRequestUrl, apiUrl, queryStringMap,
                operationType, context.getMethod(), apiVersion, appId, formId, reqData, reqHeaders,filter);
        restApiRequest.setIds(selectedIds);
        return restApiRequest;
    }

    /**
     * Ids come only from the "ids" entry of a POST body and are cast to a list of strings. A
     * missing or empty list, or any other method, yields a new empty list.
     */
    private static List<String> getSelectedIds(RestApiContext context, Map<String, String> queryStringMap,
            Map<String, Object> reqData) {
        if (reqData != null && context.getMethod().compareTo(HttpMethod.POST) == 0) {
            @SuppressWarnings("unchecked")
            List<String> selectedIds = (List<String>)reqData.get("ids");
            if (CollectionUtils.isNotEmpty(selectedIds)) {
                return selectedIds;
            }
        }
        return new ArrayList<String>(0);
    }
    /**
     * True for a POST whose context URL has "batch", in any case, as its fourth segment. Shorter
     * URLs are rejected before the index is read.
     */
    private static boolean isBatch() {
        RestApiContext context = RestApiContext.getContext();
        if (context.getMethod().compareTo(HttpMethod.POST) != 0) {
            return false;
        }
        String restApiDataUrl = context.getUrl();
        String[] paths = StringUtils.split(restApiDataUrl, "/");
        if (paths.length < 4)
            return false;
        return "batch".equalsIgnoreCase(paths[3]);
    }

    /**
     * Unlike the other segment checks this one does not test the HTTP method. getRestApiRequest
     * only reaches it on the POST path.
     */
    private static boolean isPrint() {
        RestApiContext context = RestApiContext.getContext();

        String restApiDataUrl = context.getUrl();
        String[] paths = StringUtils.split(restApiDataUrl, "/");
        if (paths.length < 4)
            return false;
        return "print".equalsIgnoreCase(paths[3]);
    }

    
    /**
     * A POST counts as a query when its body has a "filter" key at all, even when the value is
     * null or empty.
     */
    public static boolean isPostQuery(Map<String, Object> reqData) {
        return reqData.containsKey("filter");
    }

    /**
     * Parses the raw query string itself and then adds the URL-derived "id" through
     * parseUrl2QueryStringMap.
     */
    public static Map<String, String> getQueryStringMap() {
        Map<String, String> queryStringMap = getQueryStringMap(RestApiContext.getRequest().getQueryString());
        parseUrl2QueryStringMap(queryStringMap);
        return queryStringMap;
    }
    
    /*
     * HttpServletRequest的getQueryString 不会把'+' ，'%'等字符分解
     */

    public static Map<String, String> getQueryStringMap(String queryString) {
        // A null or empty query string gives an empty map.
        if (StringUtil.isEmpty(queryString)) {
            return new HashMap<>(0);
        }
        // Each pair is split on the first "=" only, so "a=b=c" gives key "a" and value "b=c". A
        // bare "b" maps to null, and "=" or an empty pair is skipped. "=v" is kept under key "".
        // Values are decoded with URLCodecUtils and keys are not. For a repeated key the last pair
        // wins.
        String[] split = queryString.split("&");
        
        Map<String, String> result = new HashMap<>(split.length);
        for (String s : split) {
            String[] strings = s.split("=", 2);
            if (strings.length == 1 && StringUtil.isEmpty(strings[0])) {
                continue;
            }
            if (strings.length > 1 && StringUtil.isEmpty(strings[0]) && StringUtil.isEmpty(strings[1])) {
                continue;
            }

            if (strings.length == 1) {
                result.put(strings[0], null);
            }
            else {
                result.put(strings[0], URLCodecUtils.decode(strings[1]));
            }
        }
        return result;
    }

    /**
     * Builds the filter text. For GET it comes from the query string. For POST the query string
     * wins, then the body's "filter", then the body's "filters" if that is empty. A null result
     * becomes "".
     */
    public static String getFilter(RestApiContext context, Map<String, String> queryStringMap,
            Map<String, Object> reqData) {
        String filter = "";
        if (context.getMethod().compareTo(HttpMethod.GET) == 0) {
            if (queryStringMap.containsKey("filter")) {
                filter = queryStringMap.get("filter");
            }
        }

        if (reqData != null && context.getMethod().compareTo(HttpMethod.POST) == 0) {
            if (queryStringMap.containsKey("filter")) {
                filter = queryStringMap.get("filter");
            }
            else {
                filter = (String)reqData.get("filter");
            }
            
            if(StringUtils.isEmpty(filter)) {
                filter = (String)reqData.get("filters");
            }
        }

        if (Objects.isNull(filter)) {
            filter = "";
        }
        // The URL primary key is appended as "<key> EQ <value>" after a space. For example, GET
        // ".../form/123" with filter "a EQ 1" gives "a EQ 1 id EQ 123", and with no filter it
        // gives " id EQ 123".
        if (ParameterHelper.isDeleteWithId()) {
            Pair<String, String> deleteParam = ParameterHelper.parseUrlToParameterDelete();
            if (deleteParam.getKey() != null && deleteParam.getValue() != null) {
                filter = filter + " " + deleteParam.getKey() + " EQ " + deleteParam.getValue();
            }
        }
        else if (ParameterHelper.isQueryWithId()) {
            Pair<String, String> queryParam = ParameterHelper.parseUrlToParameterQuery();
            if (queryParam.getKey() != null && queryParam.getValue() != null) {
                filter = filter + " " + queryParam.getKey() + " EQ " + queryParam.getValue();
            }
        }
        return filter;
    }

    /**
     * True for a POST whose fourth context-URL segment is "delete", whether or not a key follows
     * it. isDeleteWithId is the stricter variant that needs the key.
     */
    public static boolean isDelete() {
        RestApiContext context = RestApiContext.getContext();
        if (context.getMethod().compareTo(HttpMethod.POST) != 0) {
            return false;
        }
        String restApiDataUrl = context.getUrl();
        String[] paths = StringUtils.split(restApiDataUrl, "/");
        if (paths.length < 4)
            return false;
        return "delete".equalsIgnoreCase(paths[3]);
    }


    /**
     * Only GET requests can be tree queries. In the POST path of getRestApiRequest this therefore
     * returns false.
     */
    public static boolean isTreeQuery() {
        RestApiContext context = RestApiContext.getContext();
        if (context.getMethod().compareTo(HttpMethod.GET) != 0) {
            return false;
        }
        String restApiDataUrl = context.getUrl();
        String[] paths = StringUtils.split(restApiDataUrl, "/");
        if (paths.length < 4)
            return false;
        return "tree".equalsIgnoreCase(paths[3]);
    }

    /**
     * Used together with isQueryWithId. POST is required here and GET there, so the two never hold
     * for the same request.
     */
    public static boolean isDeleteWithId() {
        RestApiContext context = RestApiContext.getContext();
        if (context.getMethod().compareTo(HttpMethod.POST) != 0) {
            return false;
        }
        String restApiDataUrl = context.getUrl();
        String[] paths = StringUtils.split(restApiDataUrl, "/");
        // Needs a fifth segment to carry the key, as in ".../delete/{pk}". Keep this length check
        // in line with parseUrlToParameterDelete, which reads paths[4].
        if (paths.length < 5)
            return false;
        return "delete".equalsIgnoreCase(paths[3]);
    }

    public static boolean isQueryWithId() {
        RestApiContext context = RestApiContext.getContext();
        if (context.getMethod().compareTo(HttpMethod.GET) != 0) {
            return false;
        }
        String restApiDataUrl = context.getUrl();
        // A plain substring test on the whole URL, so "common" or "form_auth" anywhere in it,
        // including inside an id, turns off the key-from-path reading.
        if(restApiDataUrl.contains("common") || restApiDataUrl.contains("form_auth")) {
            return false;
        }
        String[] paths = StringUtils.split(restApiDataUrl, "/");
        // Exactly four segments means the fourth one is taken as a primary key, e.g.
        // ".../form/123", except ".../form/tree", the tree query.
        return paths.length == 4 && !"tree".equalsIgnoreCase(paths[3]);
    }

    /**
     * Repeats the length and method checks of isDeleteWithId, so it can be called on its own. When
     * they fail it returns a (null, null) pair, which every caller here tests before use.
     */
    private static Pair<String, String> parseUrlToParameterDelete() {
        // url如 .../A/B/delete/{pk}，post 有效
        RestApiContext context = RestApiContext.getContext();
        String restApiDataUrl = context.getUrl();
        String[] paths = StringUtils.split(restApiDataUrl, "/");
        if (paths.length < 5 || context.getMethod().compareTo(HttpMethod.POST) != 0) {
            return new Pair<>(null, null);
        }
        return new Pair<>("id", paths[4]);
    }

    /**
     * Returns ("id", fourth segment) for a four-segment GET URL. Unlike isQueryWithId it does not
     * exclude "tree" or "common" URLs, so callers consult isQueryWithId first.
     */
    private static Pair<String, String> parseUrlToParameterQuery() {
        // url如 .../A/B/{pk}，get 有效
        RestApiContext context = RestApiContext.getContext();
        String restApiDataUrl = context.getUrl();
        String[] paths = StringUtils.split(restApiDataUrl, "/");
        if (paths.length != 4 || context.getMethod().compareTo(HttpMethod.GET) != 0) {
            return new Pair<>(null, null);
        }
        return new Pair<>("id", paths[3]);
    }

    /**
     * When ApiUtil.isContentType reports application/json, the body is parsed with fastjson's
     * JSON.parseObject into a JSONObject. Any other content type keeps the raw text. A parse
     * failure becomes a bad-request RestApiException with the parser's message.
     */
    private static Object getXMLJsonData(String objValue) {
        Object result = null;
        try {
            if (ApiUtil.isContentType("application/json")) {
                result = JSON.parseObject(objValue);
            }
            else {
                result = objValue;
            }
            return result;
        } catch (Exception ex) {
            throw new RestApiException(RestApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                "JSON/XML data is invalid - " + ex.getMessage(),
                ex);
        }
    }

    public static String getApiUrl(HttpServletRequest req) {
        return getApiRequestUri(req);
    }


    /**
     * Reads the version from the first segment once the URL has at least three segments. An empty
     * or shorter URL defaults to ApiVersion.TWO.
     */
    public static ApiVersion getAppVersionFromApiUrl(String apiUrl) {
        if (StringUtil.isEmpty(apiUrl)) {
            return ApiVersion.TWO;
        }
        String[] paths =
                StringUtils.split(apiUrl, "/");
        if (paths.length < 3) {
            return ApiVersion.TWO;
        }
        return ApiVersion.getApiVersion(paths[0]);
    }

    /**
     * Second segment of an API URL with at least three segments, otherwise "".
     */
    public static String getAppIdFromApiUrl(String apiUrl) {
        if (StringUtil.isEmpty(apiUrl)) {
            return "";
        }
        String[] paths = StringUtils.split(apiUrl, "/");
        if (paths.length < 3) {
            return "";
        }
        return paths[1];
    }

    /**
     * Third segment of the API URL, or "" for short URLs. A comma list there gives its last item,
     * so "a,b,c" gives "c". Because indexOf must be above 0, a value that starts with a comma,
     * such as ",x", is returned whole.
     */
    public static String getFormIdFromApiUrl(String apiUrl) {
        if (StringUtil.isEmpty(apiUrl)) {
            return "";
        }
        String[] paths =
                StringUtils.split(apiUrl, "/");
        if (paths.length < 3) {
            return "";
        }
        String path = paths[2];
        if (StringUtils.isNotBlank(path) && path.indexOf(",") > 0) {
            String[] split = path.split(",");
            return split[split.length - 1];
        }
        return path;
    }


    /**
     * Strips the context path plus "/nocode" by length without checking that the URI really starts
     * with it. For example, context "/app" and URI "/app/nocode/v2/x/y" give "/v2/x/y".
     */
    private static String getApiRequestUri(HttpServletRequest req) {
        String contextPath = req.getContextPath() + "/nocode";
        String requestURI = req.getRequestURI();
        return requestURI.substring(contextPath.length());
    }

    /**
     * Returns the first loaded direct service whose match accepts the URL, paired with true.
     * Otherwise it returns (false, null). Which service wins when several match depends on the
     * unordered directSet.
     */
    public static Pair<Boolean, DirectRestApiService> isDirectRequest(String url) {
        for (DirectRestApiService service : directServices) {
            if (service.match(url)) {
                return new Pair<Boolean, DirectRestApiService>(true, service);
            }
        }
        return new Pair<>(false, null);
    }
}
