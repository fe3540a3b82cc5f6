/*
 * Serves metadata, debugging and reporting endpoints over plain servlet requests. doAction picks a
 * handler by searching the request URI for a fixed endpoint name, creates a fresh instance for
 * each call, and lets that handler write the answer. Most handlers read query parameters, forward
 * them to a named remote service through DispatchApiServiceHelper or the BOS dispatcher, and write
 * back the returned text or JSON unchanged. getAppId supplies the application id that most calls
 * are routed by, and it defaults to "bos". Three endpoints (clearInvalidWfInfo, fixupData,
 * importMetaByApp) first pass isPlatManager, which writes any refusal itself. No state is kept
 * between calls: the only shared members are constants and the logger.
 */
package kd.bos.nocode;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.action.AllowGuest;
import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.MetadataAction;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 元数据定义调试action
 */
public class NoCodeAction {
    /**
     * Query parameter holding the application id; getAppId also looks up this key.
     */
    public static final String APP_ID = "appId";
    public static final String NO_CODE_QING_SERVICE = "NoCodeQingService";
    public static Log logger = LogFactory.getLog(NoCodeAction.class);
    private static final String NOCODE_DEBUG_SERVICE = "NoCodeDebugService";
    private static final String NOCODE_DESIGN_METADATA_SERVICE = "NoCodeDesignMetadataService";
    private static final String FORM_ID = "formId";
    /**
     * Second spelling of the form id parameter. getFormMetadata, getControl and getTableInfo try
     * it only when formId is absent.
     */
    private static final String FORM_ID_LOWER_CASE = "formid";
    /**
     * Module name that getEntityType passes to invokeApiService, so those calls go to the metadata
     * service rather than the nocode helper module.
     */
    private static final String METADATA_SERVICE_PREFIX = "kd.bos.service";
    private static final String METADATA_SERVICE = "MetadataService";
    private static final String ENTITY_ID = "entityId";
    private static final String CACHE = "cache";
    private static final String MESSAGE_FORMID_IS_NULL = "formId is null";
    private static final String MESSAGE_APPID_IS_NULL = "appId is null";
    private static final String UTF_8 = "utf-8";
    /**
     * Response header through which getMetadata hands the session's CSRF token to the client.
     */
    private static final String KD_CSRF_TOKEN = "kd-csrf-token";

    /**
     * Matches any URI that contains ".do" anywhere, not only as a suffix. doAction then decides
     * which handler, if any, runs.
     */
    public static boolean isActionCall(HttpServletRequest request) {
        return request.getRequestURI().contains(".do");
    }

    public static void doAction(HttpServletRequest request, HttpServletResponse response) {

        // A new instance is made for each request, and the handlers keep no fields, so nothing
        // carries over between calls.
        NoCodeAction action = new NoCodeAction();

        // Branches are tried in order with substring tests and the first hit wins; a URI matching
        // none leaves the response untouched. Only IOException is caught here, so runtime
        // failures, such as a NumberFormatException from getQingData, propagate to the caller.
        try {
            if (request.getRequestURI().contains("help.do")) {
                action.help(request, response);
            } else if (request.getRequestURI().contains("getWfDomainModel.do")) {
                action.getWfDomainModel(request, response);
            } else if (request.getRequestURI().contains("getMetadata.do")) {
                action.getMetadata(request, response);
            } else if (request.getRequestURI().contains("getJarInfo.do")) {
                action.getJarInfo(request, response);
            } else if (request.getRequestURI().contains("getFormMetadata.do")) {
                action.getFormMetadata(request, response);
            } else if (request.getRequestURI().contains("getEntityMetadata.do")) {
                action.getEntityMetadata(request, response);
            } else if (request.getRequestURI().contains("getEntityType.do")) {
                action.getEntityType(request, response);
            } else if (request.getRequestURI().contains("getEntityOperate.do")) {
                action.getEntityOperate(request, response);
            } else if (request.getRequestURI().contains("getControl.do")) {
                action.getControl(request, response);
            } else if (request.getRequestURI().contains("getTableInfo.do")) {
                action.getTableInfo(request, response);
            } else if (request.getRequestURI().contains("exportMetaByApp.do")) {
                action.exportMetaByApp(request, response);
            } else if (request.getRequestURI().contains("exportJsonMetaByApp.do")) {
                action.exportJsonMetaByApp(request, response);
            } else if (request.getRequestURI().contains("importMetaByApp.do")) {
                action.importMetaByApp(request, response);
            } else if (request.getRequestURI().contains("getQingMeta.do")) {
                action.getQingMeta(request, response);
            } else if (request.getRequestURI().contains("getQingData.do")) {
                action.getQingData(request, response);
            } else if (request.getRequestURI().contains("getQingQFilter.do")) {
                action.getQingQFilter(request, response);
            } else if (request.getRequestURI().contains("fixupData.do")) {
                action.fixupData(request, response);
            } else if (request.getRequestURI().contains("getDomainModel.do")) {
                action.getDomainModel(request, response);
            } else if (request.getRequestURI().contains("clearInvalidWfInfo.do")) {
                action.clearInvalidWfInfo(request, response);
            }
        } catch (IOException e) {
            // Handlers that fail with IOException end here, including getDomainModel with its
            // wrapped errors. The error is logged and answered with status 500.
            logger.warn(e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void clearInvalidWfInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The permission check runs before any parameter is read. On refusal the message has
        // already been written, so the method only returns.
        if (!isPlatManager(response)) {
            return;
        }
        String entityNumber = request.getParameter("entityNumber");
        String pkId = request.getParameter("pkId");
        String appId = getAppId(request);
        // The call is routed by the request's appId, which defaults to "bos", and the service's
        // string result is written back as is.
        String result= (String)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",appId, NOCODE_DEBUG_SERVICE, "clearInvalidWfInfo",
                new Object[] { entityNumber,pkId});
        ActionUtil.writeResponseResult(response, result);
    }

    @AllowGuest
    public void getQingMeta(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Reads appId directly rather than through getAppId, so a missing parameter passes null to
        // the service instead of "bos".
        String appId = request.getParameter(APP_ID);
        String formId = request.getParameter(FORM_ID);
        QingMeta result= (QingMeta)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",appId, NO_CODE_QING_SERVICE, "getQingMeta",
                new Object[] { appId, formId });
        // The QingMeta object is serialized with the platform's SerializationUtils, not with
        // fastjson.
        ActionUtil.writeResponseResult(response, SerializationUtils.toJsonString(result));
    }

    @AllowGuest
    public void getQingData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String appId = request.getParameter(APP_ID);
        String formId = request.getParameter(FORM_ID);
        String filters = request.getParameter("filters");
        // Both paging values are required integers. A missing or non-numeric value makes parseInt
        // throw NumberFormatException, which doAction does not catch.
        int pageNo = Integer.parseInt(request.getParameter("pageNo"));
        int pageSize = Integer.parseInt(request.getParameter("pageSize"));
        QingData result= (QingData)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",appId, NO_CODE_QING_SERVICE, "getQingData",
                new Object[] { appId, formId, filters, pageNo, pageSize });
        ActionUtil.writeResponseResult(response, SerializationUtils.toJsonString(result));
    }

    @AllowGuest
    public void getQingQFilter(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String formId = request.getParameter(FORM_ID);
        String filters = request.getParameter("filterStr");
        // Fixed to "bos"; any appId parameter is ignored here.
        String appId = "bos";
        // Uses DispatchServiceHelper.invokeService rather than the API dispatcher that the other
        // Qing endpoints use.
        QFilter result= (QFilter)DispatchServiceHelper.invokeService("kd.bos.nocode.servicehelper",appId, NO_CODE_QING_SERVICE, "getQFilter",
                new Object[] { formId, filters });
        ActionUtil.writeResponseResult(response, SerializationUtils.toJsonString(result));
    }

    private String getRelaRoot(String domainUrl) {
        String[] split = domainUrl.split("/");
        return "/"+split[split.length-1];
    }

    public void getWfDomainModel(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Reads no request parameters and passes no appId; the service's string result is written
        // unchanged.
        String result= (String) DispatchApiServiceHelper.invokeApiService("NoCodeWfDesignerService", "getWfDomainModel", new Object[0]);
        ActionUtil.writeResponseResult(response,result);
    }
    

    public void getMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The form id comes from parameter "fid" and is always looked up in the fixed "bos" app,
        // whatever appId the request sends.
        String id = request.getParameter("fid");
        String appId = "bos";
        String metadata=(String) kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadClientFormMeta",new Object[] { id });
        // When the current global session has a CSRF token, it is echoed in a response header so
        // the client can send it on later calls. An empty token adds no header.
        String kdCsrfToken = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        if(StringUtils.isNotEmpty(kdCsrfToken)) {
        	response.addHeader(KD_CSRF_TOKEN, kdCsrfToken);
        }
        ActionUtil.writeResponseJson(response,metadata);
    }

    public void help(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The help page is a classpath resource resolved through MetadataAction's class.
        // try-with-resources closes the stream even if reading fails.
        try (InputStream in = MetadataAction.class.getResourceAsStream("/nocodemetahelp.html")) {
            ActionUtil.writeResponseResult(response, getContent(in));
        }
    }

    @AllowGuest
    public void getJarInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String jarname = request.getParameter("jarname");
        String appId = getAppId(request);
        String jarInfo=(String)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",appId, NOCODE_DEBUG_SERVICE, "getJarInfo",
                new Object[] { jarname});
        ActionUtil.writeResponseResult(response,jarInfo);
    }

    public void fixupData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!isPlatManager(response)) {
            return;
        }
        // The tag parameter is passed to the debug service as received, without checks.
        String tag= request.getParameter("tag");
        String appId = getAppId(request);
        String result=(String) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",appId, NOCODE_DEBUG_SERVICE, "fixupData",
                new Object[] { tag});
        ActionUtil.writeResponseResult(response, result);
    }

    @AllowGuest
    public void getFormMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Accepts either formId or formid, and formId wins when both are sent. When neither is
        // present, a plain-text message is written instead of JSON and no service is called.
        String formId = request.getParameter(FORM_ID);
        if (formId == null) {
            formId = request.getParameter(FORM_ID_LOWER_CASE);
        }
        if (formId == null) {
            ActionUtil.writeResponseResult(response, MESSAGE_FORMID_IS_NULL);
            return;
        }
        String appId = getAppId(request);
        // The service result is cast to CharSequence and written as JSON without further parsing.
        ActionUtil.writeResponseJson(response,(CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",appId, NOCODE_DEBUG_SERVICE, "getFormMetadata",
                new Object[] { formId }));
    }

    @AllowGuest
    public void getEntityMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A missing entityId is passed on as null; unlike getFormMetadata, this method has no
        // guard.
        String entityId = request.getParameter(ENTITY_ID);
        String appId = getAppId(request);
        ActionUtil.writeResponseJson(response,(CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",appId, NOCODE_DEBUG_SERVICE, "getEntityMetadata",
                new Object[] { entityId }));
    }

    public void getEntityOperate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String entityId = request.getParameter(ENTITY_ID);
        String operKey= request.getParameter("operKey");
        String appId = getAppId(request);
        // A non-blank operKey loads that single operation's metadata, which is written as
        // returned. Otherwise all operations are loaded and turned into JSON with fastjson.
        if(kd.bos.dataentity.utils.StringUtils.isNotBlank(operKey)){
            ActionUtil.writeResponseJson(response,(CharSequence)kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityOperationMeta",new Object[] {entityId,operKey}));
        }else {
            ActionUtil.writeResponseJson(response, JSON.toJSONString(kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityAllOperationMeta",new Object[] {entityId})));
        }
    }

    public void getEntityType(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String entityId = request.getParameter(ENTITY_ID);
        String cache = request.getParameter(CACHE);
        //cache默认为false，即从源获取
        String appId = getAppId(request);
        // Only the value "true", in any letter case, selects the cached copy: "TRUE" reads the
        // cache, "yes" does not. Each branch is one unbraced statement, so adding a line needs
        // braces.
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(cache) && cache.equalsIgnoreCase("true"))
        ActionUtil.writeResponseJson(response,(CharSequence)DispatchApiServiceHelper.invokeApiService(METADATA_SERVICE_PREFIX,appId, METADATA_SERVICE, "loadEntityMetaFromCache",
                new Object[] { entityId }));
        else
        ActionUtil.writeResponseJson(response,(CharSequence)DispatchApiServiceHelper.invokeApiService(METADATA_SERVICE_PREFIX,appId, METADATA_SERVICE, "loadEntityMeta",
                new Object[] { entityId }));
    }

    public void getControl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String formId = request.getParameter(FORM_ID);
        if (formId == null) {
            formId = request.getParameter(FORM_ID_LOWER_CASE);
        }
        if (formId == null) {
            ActionUtil.writeResponseResult(response, MESSAGE_FORMID_IS_NULL);
            return;
        }
        String appId = getAppId(request);
        // Unlike getFormMetadata, controls come from the BOS metadata service through
        // invokeBOSServiceByAppId.
        ActionUtil.writeResponseJson(response,(CharSequence)kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId,
                METADATA_SERVICE, "getControls", new Object[]{formId}));
    }

    private static String getContent(InputStream in) throws IOException {
        // Decodes the stream as UTF-8 and rebuilds the text line by line, appending '\n' after
        // every line. CRLF endings therefore become LF, non-empty input always ends with a
        // newline, and empty input gives "".
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append('\n');
        }
        in.close();
        return sb.toString();
    }

    /**
     * Whether the current user manages the platform; otherwise the refusal is written as the answer.
     */
    private static boolean isPlatManager(HttpServletResponse response) throws IOException {
        try {
            // verifyPlatManage signals refusal by throwing KDBizException; any other exception
            // type passes through to the caller.
            NoCodePermHelper.verifyPlatManage();
            return true;
        } catch (KDBizException e) {
            ActionUtil.writeResponseResult(response, e.getMessage());
            return false;
        }
    }

    private String getAppId(HttpServletRequest request) {
        String appId = request.getParameter(APP_ID);
        // Only a missing parameter falls back to "bos"; an empty value such as "appId=" is
        // returned as the empty string.
        return appId == null ? "bos" : appId;
    }

    @AllowGuest
    public void getTableInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Uses the same formId/formid fallback and the same early message as getFormMetadata.
        String formId = request.getParameter(FORM_ID);
        if (formId == null) {
            formId = request.getParameter(FORM_ID_LOWER_CASE);
        }
        if (formId == null) {
            ActionUtil.writeResponseResult(response, MESSAGE_FORMID_IS_NULL);
            return;
        }
        String appId = getAppId(request);
        ActionUtil.writeResponseJson(response,(CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "getTableInfo",
                new Object[]{formId}));
    }

    @AllowGuest
    public void exportMetaByApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String appId = request.getParameter(APP_ID);
        // A blank appId stops here with a plain message; unlike getAppId, this method applies no
        // default.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(appId)) {
            ActionUtil.writeResponseResult(response, MESSAGE_APPID_IS_NULL);
            return;
        }
        Object attUrl = DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "exportMetaByApp",
                new Object[]{appId});
        // The service is expected to return the download address. Anything that is not a non-blank
        // String, including null, falls through to the failure message at the end.
        if (attUrl instanceof String && !kd.bos.dataentity.utils.StringUtils.isBlank(attUrl)) {
            StringBuilder sb = new StringBuilder();
            sb.append("<!DOCTYPE html>");
            sb.append("<html lang=\"en\">");
            sb.append("<head>");
            sb.append("    <meta charset=\"UTF-8\">");
            sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
            sb.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
            sb.append("</head>");
            sb.append("<body>");
            // The same address is shown as text and also used as the link target.
            sb.append("  <p >").append((String) attUrl).append("</p>");
            sb.append("  <a href=\"").append((String) attUrl).append("\">点击下载</a>");
            sb.append("</body>");
            sb.append("</html>");
            // The content type is set before the output stream is opened. The writer encodes the
            // page as UTF-8, matching the page's meta charset.
            response.setContentType("text/html");
            //设置内码
            try(OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), UTF_8)) {
                writer.write(sb.toString());
                writer.flush();
            } catch (IOException e) {
                logger.warn(e);
                throw e;
            }
        } else
            ActionUtil.writeResponseResult(response, "导出生成失败");
    }
    /**
     * Same flow as exportMetaByApp; only the service method that produces the address differs.
     */
    @AllowGuest
    public void exportJsonMetaByApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String appId = request.getParameter(APP_ID);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(appId)) {
            ActionUtil.writeResponseResult(response, MESSAGE_APPID_IS_NULL);
            return;
        }
        Object attUrl = DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "exportJsonMetaByApp",
                new Object[]{appId});
        if (attUrl instanceof String && !kd.bos.dataentity.utils.StringUtils.isBlank(attUrl)) {
            StringBuilder sb = new StringBuilder();
            sb.append("<!DOCTYPE html>");
            sb.append("<html lang=\"en\">");
            sb.append("<head>");
            sb.append("    <meta charset=\"UTF-8\">");
            sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
            sb.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
            sb.append("</head>");
            sb.append("<body>");
            sb.append("  <p >").append((String) attUrl).append("</p>");
            sb.append("  <a href=\"").append((String) attUrl).append("\">点击下载</a>");
            sb.append("</body>");
            sb.append("</html>");
            response.setContentType("text/html");
            //设置内码
            try(OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), UTF_8)) {
                writer.write(sb.toString());
                writer.flush();
            } catch (IOException e) {
                logger.warn(e);
                throw e;
            }
        } else
            ActionUtil.writeResponseResult(response, "导出生成失败");
    }

    public void importMetaByApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Order matters: permission first, then the multipart check, then parsing. Each failed
        // step writes its own message and returns before the import service is called.
        if (!isPlatManager(response)) {
            return;
        }
        if (!ServletFileUpload.isMultipartContent(request)) {
            ActionUtil.writeResponseResult(response, "文件上传：multipart/form-data");
            return;
        }
        RestApiFile multipartContent;
        try {
            // Parsing errors are reported by their message. An upload with no file part yields
            // null, which the next check catches.
            multipartContent = getMultipartContent(request);
        } catch (FileUploadException e) {
            ActionUtil.writeResponseResult(response, e.getMessage());
            return;
        }
        if (multipartContent == null) {
            ActionUtil.writeResponseResult(response, "文件上传获取失败");
            return;
        }
        String appId = getAppId(request);
        // The uploaded file, held as a byte array inside a RestApiFile, is handed to the import
        // service, and the JSON it returns is written back.
        ActionUtil.writeResponseJson(response,(CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "importMetaByApp",
                new Object[]{multipartContent}));
    }

    private static RestApiFile getMultipartContent(HttpServletRequest request) throws FileUploadException, IOException {
        // 创建一个DiskFileItemFactory工厂
        DiskFileItemFactory diskFileFactory = new DiskFileItemFactory();
        // Parses every part of the body up front, using a DiskFileItemFactory with its default
        // settings.
        ServletFileUpload sfu = new ServletFileUpload(diskFileFactory);
        List<FileItem> list = sfu.parseRequest(request);

        for (Iterator<FileItem> iterator = list.iterator(); iterator.hasNext();) {
            // 遍历list 取出其中的每一个文件项
            FileItem fileItem = iterator.next();

            // Plain form fields are skipped and the first file part is returned at once, so any
            // later files are ignored. The method returns null when the body has no file part.
            if (fileItem.isFormField()) {
                continue;
            }

            byte[] fileData = ApiStreamUtil.getBytesByFileItem(fileItem);

            // Carries the client's file name and content type along with the bytes.
            return new RestApiFile(fileItem.getName(), fileItem.getContentType(), false, fileData);
        }
        return null;
    }

    public void getDomainModel(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Every exception, checked or not, is logged and rethrown as an IOException that carries
        // only the message, so doAction turns it into status 500.
        try {
            String modelType = request.getParameter("modelType");
            String targetFormId = request.getParameter("targetFormId");
            String appId = getAppId(request);
            // Uses the design metadata service rather than the debug service.
            String result=(String) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",appId, NOCODE_DESIGN_METADATA_SERVICE, "getNoCodeDomainModel",
                    new Object[] { modelType, targetFormId});
            ActionUtil.writeResponseResult(response,result);
        } catch (Exception ex) {
            logger.warn(ex);
            throw new IOException(ex.getMessage());
        }
    }
}
