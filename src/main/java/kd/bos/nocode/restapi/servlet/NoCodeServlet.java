/*
 * HTTP entry point for the no-code platform: GET and POST both go through doAction, which wraps
 * the request in a trace span and routes it. Paths that start with an API version go to the REST
 * pipeline. There a thread-bound RestApiContext is set up and parameters are parsed. The request
 * is then either handed to a direct service by reflection or run through RestApiExecute, and
 * errors become an error response. Action calls go to NoCodeAction, and every other path gets an
 * HTML page: the app shell or a no-license page, depending on hasLicense.
 */
package kd.bos.nocode.restapi.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeAction;
import kd.bos.nocode.restapi.action.operation.RestApiExecute;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiServiceResult;
import kd.bos.nocode.restapi.common.constant.ApiVersion;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.ParameterHelper;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.result.ResultProcessUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.NetAddressUtils;

public class NoCodeServlet extends HttpServlet {

    private static final long serialVersionUID = 183748932942092L;

    private static final Log LOG = LogFactory.getLog(NoCodeServlet.class);

    /**
     * Resolved once per servlet instance, and reported as the local address in each API-call trace
     * tag.
     */
    private final String localIp = NetAddressUtils.getLocalIpAddress();
    /**
     * 许可分组 ID，用于校验当前用户是否有许可
     */
    private static final Long licenseGroupId = 640L;

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        doAction(req, resp, HttpMethod.GET);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        doAction(req, resp, HttpMethod.POST);
    }

    /**
     * The trace span is closed by try-with-resources after whichever branch runs.
     */
    private void doAction(HttpServletRequest req, HttpServletResponse resp, HttpMethod method) {
        try (TraceSpan traceSpan = Tracer.create("nocode", req.getRequestURI())) {
            RequestContext current = RequestContext.get();
            // The trace tags need the caller's client type, so they are set only when a request
            // context is present.
            if (current != null) {
                String destAppId = req.getHeader("cqappid");
                TopologyTagInject.setWebTag(traceSpan.getInnerSpan(), TopologyTagInject.getClient(current.getClient()), destAppId);
                APICallTagInject.setHttpTag(traceSpan.getInnerSpan(), req.getRemoteAddr(), localIp, "http", req.getRequestURI(), destAppId);
            }
            if (this.isApi(req)) {
                String apiUrl = ParameterHelper.getApiUrl(req);
                RestApiContext apiContext = new RestApiContext(req, resp, apiUrl);
                apiContext.setMethod(method);
                // The context is installed before the ParameterHelper calls, which take no request
                // argument. It is removed in finally, so it does not outlive this request even
                // when processing throws.
                RestApiContext.set(apiContext);
                try {
                    ParameterHelper.processParameter();
                    Pair<Boolean, DirectRestApiService> isDirect = ParameterHelper.isDirectRequest(apiUrl);
                    RestApiRequest<Map<String, Object>> restApiRequest = ParameterHelper.getRestApiRequest();
                    // A direct service bypasses RestApiExecute and
                    // ResultProcessUtil.processResult. Its public execute(RestApiParam) method is
                    // looked up and called by reflection.
                    if (isDirect.getKey()) {
                        DirectRestApiService ins = isDirect.getValue();
                        Method m = ins.getClass().getMethod("execute", RestApiParam.class);
                        m.setAccessible(true);
                        m.invoke(ins, new RestApiParam(restApiRequest));
                    } else {
                        RestApiServiceData<RestApiServiceResult> result = RestApiExecute.execute(restApiRequest);
                        ResultProcessUtil.processResult(result, req);
                    }
                } catch (Exception ex) {
                    LOG.warn(ex);
                    // Reflective calls wrap the service's own exception in
                    // InvocationTargetException. Unwrapping it puts the real cause on the context
                    // for processException to report.
                    RestApiContext.getContext().setException(ex instanceof InvocationTargetException ? ex.getCause() : ex);
                    ResultProcessUtil.processException(req);
                } finally {
                    RestApiContext.close();
                }
            } else if (NoCodeAction.isActionCall(req)) {
                NoCodeAction.doAction(req, resp);
            } else {
                doHistory(req, resp);
            }
        }
    }

    /**
     * Normalizes the path before comparing it with the version names: "/a/b" becomes "a/b/" and
     * "a" becomes "a/". A leading slash cannot block a match, and a bare version segment still
     * matches a name that ends in a slash.
     */
    private boolean isApi(HttpServletRequest req) {
        String apiUrl = ParameterHelper.getApiUrl(req);
        if (apiUrl.startsWith("/")) {
            apiUrl = apiUrl.substring(1);
        }
        if (!apiUrl.endsWith("/")) {
            apiUrl = apiUrl + "/";
        }
        return apiUrl.startsWith(ApiVersion.TWO.getName()) || apiUrl.startsWith(ApiVersion.ONE.getName());
    }

    public static void doHistory(HttpServletRequest req, HttpServletResponse servletResponse) {
        servletResponse.setContentType("text/html");
        // The page is written as UTF-8. An IOException is logged at debug level and not rethrown.
        try (OutputStreamWriter writer = new OutputStreamWriter(servletResponse.getOutputStream(), StandardCharsets.UTF_8)) {
            boolean hasLis = hasLicense(req);
            if (!hasLis) {
                LOG.debug("nocode license userid:" + RequestContext.get().getCurrUserId());
            }
            writer.write(hasLis ? getNocodeIndexHtml(req) : getNoLicenseHtml(req));
            writer.flush();
        } catch (IOException e) {
            LOG.debug(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Checks run in order and the first success wins: a valid share id in the URI, then one fixed
     * development tenant, then the user's membership in the license group given by licenseGroupId.
     */
    private static boolean hasLicense(HttpServletRequest req) {
        if (req.getRequestURI().indexOf("/share/") != -1) {
            // The share id is the text after the last "/share/": "/ncp/share/abc" splits into
            // ["/ncp", "abc"], giving "abc".
            String[] split = req.getRequestURI().split("/share/");
            String shareId = split[split.length - 1];
            if (NoCodePermHelper.isValidShareId(shareId)) {
                return true;
            }
        }
        boolean dev = "tenant_devcore_dev".equals(RequestContext.get().getTenantId());
        if (dev) {
            return true;
        }
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), licenseGroupId);
        return licenseCheckResult.getHasLicense();
    }


    public static String getNocodeIndexHtml(HttpServletRequest request) {
        // The debug flag is on only when kdweb_debug equals "true", ignoring case. kdweb_cdn is
        // passed through StringUtil.cleanXSSContent before it goes into a JavaScript string, and
        // the CDN line is left out when the result is blank.
        boolean debug = "true".equalsIgnoreCase(request.getParameter("kdweb_debug"));
        String cdn = StringUtil.cleanXSSContent(request.getParameter("kdweb_cdn"));
        String domainUrl = UrlService.getDomainContextUrl();
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html lang=\"en\">");
        sb.append("<head>");
        sb.append("    <meta charset=\"UTF-8\">");
        sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
        sb.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\">");
        sb.append("    <link rel=\"icon\" href=\"").append(getRelaRoot(domainUrl)).append("/public/thirdjs/image/favicon.ico\" type=\"image/x-icon\">");
        sb.append("    <title>无代码平台</title>");
        sb.append("    <script>");
        if (StringUtils.isNotBlank(cdn)) {
            sb.append("     window.__kd_cdnPath__ = '").append(cdn).append("';");
        }
        if (debug) {
            sb.append("     window.__kd_debug__ = true;");
        }
        sb.append("     window.__kd_nocode_userid__ = '").append(getCurrentUserId()).append("';");
        sb.append("    </script>");
        // A freshly generated ID is appended as the v query value. Every rendering therefore gives
        // startup.js a different URL, and the browser fetches it again.
        sb.append("    <script src=\"").append(getRelaRoot(domainUrl)).append("/ncp").append("/nocode/js/startup.js?v=").append(Long.toString(ID.genLongId())).append("\"></script>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("  <div id=\"app\"></div>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }


    public static String getNoLicenseHtml(HttpServletRequest request) {
        String domainUrl = UrlService.getDomainContextUrl();
        String relaRoot = getRelaRoot(domainUrl);
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html lang=\"en\">");
        sb.append("<head>");
        sb.append("    <meta charset=\"UTF-8\">");
        sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
        sb.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\">");
        sb.append("    <link rel=\"icon\" href=\"").append(relaRoot).append("/public/thirdjs/image/favicon.ico\" type=\"image/x-icon\">");
        sb.append("    <title>无代码平台</title>");
        sb.append("  <style>");
        sb.append("    html, body, div{ padding: 0; margin: 0; font-size: 14px; height: 100%; }");
        sb.append("    div{ background-color:#F8FAFC; display: flex; justify-content: center; align-items: center; flex-direction: column; }");
        sb.append("  </style>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("  <div>");
        sb.append("    <img src=\"").append(relaRoot).append("/ncp/images/noPermission.png\" width=\"224\" height=\"128\" alt=\"\">");
        sb.append("    <p> 没有许可 </p>");
        sb.append("  </div>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }


    /**
     * Yields an empty string when no request context is bound, so the page still renders without a
     * user id.
     */
    private static String getCurrentUserId() {
        if (RequestContext.get() == null) {
            return "";
        }
        return String.valueOf(RequestContext.get().getCurrUserId());
    }

    private static String getRelaRoot(String domainUrl) {
        if (domainUrl == null) {
            return null;
        }
        String url = domainUrl.replace("http://", "").replace("https://", "");
        String[] split = url.split("/");
        if (split.length == 1) {
            return "";
        }
        return "/" + split[split.length - 1];
    }
}
