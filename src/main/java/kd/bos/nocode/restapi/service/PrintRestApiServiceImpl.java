package kd.bos.nocode.restapi.service;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileService;
import kd.bos.nocode.restapi.api.PrintRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.result.RestApiPrintResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The print: the records the request's "ids" name, in that order, as a UTF-8 text file named after
 * the form: the form's name, then per record a heading line and one "field name: value" line for
 * each list field. The file goes to the host's file service too; the answer is the file (streamed
 * when the client accepts application/octet-stream) with its URL there. An id no record has is refused.
 */
public class PrintRestApiServiceImpl implements PrintRestApiService {

    private static final String PROJECT = RestApiServiceUtil.PROJECT;

    @Override
    public RestApiServiceData<RestApiPrintResult> execute(RestApiPrintParam param) {
        // ids must not be null.
        List<String> ids = param.getRequest().getIds();
        if (ids.isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("请指定要打印的记录：ids", "PrintRestApiServiceImpl_0", PROJECT));
        }
        MainEntityType type = RestApiServiceUtil.getEntityType(param.getRequest().getFormId());
        StringBuilder text = new StringBuilder().append(type.getDisplayName()).append("\n");
        // The fields follow the order of the form's properties, so each record lists them the same
        // way.
        Set<String> select = RestApiServiceUtil.sortSelect(ListConfigUtils.sureSelectSet(type.getName()), type);
        for (int i = 0; i < ids.size(); i++) {
            // Records are loaded one at a time in the asked order. The first missing id refuses
            // the whole print, before anything is uploaded.
            DynamicObject record = BusinessDataServiceHelper.loadSingle(RestApiServiceUtil.toPkValue(ids.get(i), type), type);
            if (record == null) {
                throw new RestApiException(String.format(ResManager.loadKDString("id 为 %s 的记录不存在", "PrintRestApiServiceImpl_1", PROJECT), ids.get(i)));
            }
            // For example "==== 2 / 3 ====" heads the second of three. The leading line break
            // leaves a blank line between records.
            text.append("\n==== ").append(i + 1).append(" / ").append(ids.size()).append(" ====\n");
            // One record in gives exactly one map, so get(0) exists.
            Map<String, Object> row = PropertyHandleUtil.toMapListRoot(type.getName(), "$", new DynamicObject[]{record}, select).get(0);
            for (Map.Entry<String, Object> field : row.entrySet()) {
                IDataEntityProperty p = type.getProperty(field.getKey());
                Object value = field.getValue();
                // A key that is no property of the form, or has no display name, shows as given.
                // Entry rows (lists) and maps are written as JSON, and null as empty text.
                text.append(p == null || p.getDisplayName() == null ? field.getKey() : p.getDisplayName()).append(": ")
                        .append(value instanceof Map || value instanceof List ? JSON.toJSONString(value) : value == null ? "" : value)
                        .append("\n");
            }
        }
        // The bytes are UTF-8 to match the charset of the content type.
        byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
        String fileName = type.getName() + ".txt";
        // Every print uploads again under the same name for the same form.
        return RestApiServiceData.ofTrue(new RestApiPrintResult(fileName, "text/plain;charset=UTF-8", data, FileService.upload(fileName, data)));
    }
}
