/*
 * Serves one icon as an SVG image. match accepts "/v2/{app}/common/icon/{set}/{name}". execute
 * matches the URL again, loads the set through SysFormRestApiService.readIconSet and writes the
 * icon's text as image/svg+xml with a cache header. A URL that does not fit, an unknown set and an
 * unknown name all end in the same not-found error, which carries the URL.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.SysFormRestApiService;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;

/**
 * One icon as an SVG image: "/v2/{app}/common/icon/{set}/{name}" answers the icon of that name in
 * the icon set (the SVG texts by name in the resource /nocode/svgs/{set}.json, e.g. line).
 */
public class IconServiceQueryImpl implements DirectRestApiService {

    /**
     * The set name takes word characters only. The icon name may also hold hyphens, e.g.
     * "arrow-left".
     */
    private static final Pattern URL = Pattern.compile("/v2/[^/]+/common/icon/(\\w+)/([\\w-]+)/?");

    @Override
    public boolean match(String url) {
        return URL.matcher(url).matches();
    }

    @Override
    public void execute(RestApiParam param) {
        Matcher m = URL.matcher(param.getRequest().getUrl());
        Map<String, Object> icons = m.matches() ? SysFormRestApiService.readIconSet(m.group(1)) : null;
        // group(2) is read only when icons is non-null, and icons is non-null only after matches()
        // succeeded.
        Object svg = icons == null ? null : icons.get(m.group(2));
        if (svg == null) {
            throw new RestApiException(String.format(ResManager.loadKDString("图标 %s 不存在", "IconServiceQueryImpl_0", "bos-nocode-restapi"),
                    param.getRequest().getUrl()));
        }
        HttpServletResponse response = RestApiContext.getResponse();
        // Clients may cache the icon for 86400 seconds, which is one day.
        response.setHeader("Cache-Control", "max-age=86400");
        ApiStreamUtil.writeData(svg.toString(), response, "image/svg+xml");
    }
}
