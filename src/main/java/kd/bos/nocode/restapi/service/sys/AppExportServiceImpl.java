/*
 * Serves the app export as a file download. match accepts only "/v2/{app}/app/export", with or
 * without a trailing slash. execute matches the request URL again to take the app segment and asks
 * NoCodeDebugService's exportMetaByApp for a file-service path. It then reads that file and
 * streams it back as an attachment named after the app. A null path and a failed read both end in
 * a RestApiException.
 */
package kd.bos.nocode.restapi.service.sys;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * The export of an app: "/v2/{app}/app/export" answers a download of the app's metadata (the app and
 * the designer content of its forms) zipped, as NoCodeDebugService exports it to the file service.
 */
public class AppExportServiceImpl implements DirectRestApiService {

    /**
     * Group 1 captures the app. [^/]+ keeps it to one path segment, so "/v2/a/b/app/export" does
     * not match. matches() needs the whole string to fit, so any text after the optional slash
     * fails.
     */
    private static final Pattern URL = Pattern.compile("/v2/([^/]+)/app/export/?");

    @Override
    public boolean match(String url) {
        return URL.matcher(url).matches();
    }

    @Override
    public void execute(RestApiParam param) {
        Matcher m = URL.matcher(param.getRequest().getUrl());
        // execute runs the pattern itself instead of relying on match, and passes a null app id on
        // when the URL does not fit.
        String appId = m.matches() ? m.group(1) : null;
        // The second String argument selects the overload that takes a method name, so
        // exportMetaByApp is called with the app id.
        Object url = DispatchApiServiceHelper.invokeApiService("NoCodeDebugService", "exportMetaByApp", appId);
        if (url == null) {
            throw new RestApiException(String.format(ResManager.loadKDString("应用 %s 没有可导出的元数据", "AppExportServiceImpl_0", "bos-nocode-restapi"), appId));
        }
        try {
            // The attachment is named after the app, e.g. app "crm" gives "crm.zip". The service
            // returns an Object, so its text is the file-service path that is read.
            ApiStreamUtil.downloadAttachment(new RestApiFile(appId + ".zip", "application/zip", true, FileService.read(url.toString())),
                    RestApiContext.getResponse());
        } catch (IOException e) {
            throw new RestApiException(e);
        }
    }
}
