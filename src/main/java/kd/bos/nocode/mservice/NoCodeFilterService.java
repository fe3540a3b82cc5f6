package kd.bos.nocode.mservice;

import java.util.List;
import java.util.Map;

/**
 * 列表过滤条件服务：把过滤行转成 REST 接口的过滤条件文本。
 * <p>
 * A filter row is {"fieldName": key, "compareType": code, "value": [values]}, as the rule filters
 * of NoCodeDefValueCalculatorService.
 */
public interface NoCodeFilterService {

    /**
     * The filter rows on the fields of formId (a form number or id) as the filter text of a REST
     * request ("amount GT 5 AND level IN ('A', 'B')"); rows naming no field of the form are left
     * out, blank when none is left.
     */
    String getFilterStr(String formId, List<Map<String, Object>> filterRows);
}
