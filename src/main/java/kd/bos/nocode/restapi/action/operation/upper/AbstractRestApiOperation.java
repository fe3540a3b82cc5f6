/*
 * Parses the body's "data" entry once, at construction, into dataPair. The pair's key tells a
 * batch (list) request from a single or absent record, and its value holds the records. A request
 * with no body is treated as an empty map, so a missing "data" yields (false, empty list).
 */
package kd.bos.nocode.restapi.action.operation.upper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;

@SuppressWarnings("unchecked")
public abstract class AbstractRestApiOperation<T> implements RestApiOperation<T> {
    protected Map<String, Object> requestData;

    protected RestApiRequest<Map<String, Object>> request;
    protected Pair<Boolean, List<Map<String, Object>>> dataPair;

    protected AbstractRestApiOperation(RestApiRequest<Map<String, Object>> request) {
        this.request = request;
        this.requestData = request.getData() == null ? Collections.emptyMap() : request.getData();
        // initData runs inside this constructor, before any subclass field initializers, so an
        // override must not rely on subclass fields.
        this.dataPair = initData();
    }

    protected Pair<Boolean, List<Map<String, Object>>> initData() {
        if (!requestData.containsKey("data")) {
            return new Pair<>(false, Collections.emptyList());
        }
        Object obj = requestData.get("data");
        // Example: {"data":{"name":"a"}} gives (false, [that map]) and {"data":[{"a":1},{"b":2}]}
        // gives (true, both maps). An empty map counts as no data, but an empty list, or a list
        // with a null or empty element, is rejected.
        if (obj instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) obj;
            if (map.isEmpty()) {
                return new Pair<>(false, Collections.emptyList());
            }
            return new Pair<>(false, Collections.singletonList(map));
        } else if (obj instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) obj;
            if (list.isEmpty()) {
                throw new RestApiException("请求参数 data 数据为空");
            }
            if (list.stream().anyMatch(it -> it == null || it.isEmpty())) {
                throw new RestApiException("请求参数 data 中存在空数据");
            }
            return new Pair<>(true, list);
        } else {
            throw new RestApiException("data 参数类型为 Map 或 List<Map> ");
        }
    }
}
