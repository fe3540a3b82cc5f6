/*
 * Turns list filter rows into one filter text by letting the rule calculator service build
 * QFilters and formatting each one with RestFilterParser.
 */
package kd.bos.nocode.mservice.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.mservice.NoCodeFilterService;
import kd.bos.nocode.restapi.service.RestFilterParser;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;

/**
 * 列表过滤条件服务的实现：过滤行先按规则过滤条件的比较类型转成 QFilter，再写成过滤条件文本。
 */
public class NoCodeFilterServiceImpl implements NoCodeFilterService {

    @Override
    public String getFilterStr(String formId, List<Map<String, Object>> filterRows) {
        NoCodeDefValueCalculatorService calculator = (NoCodeDefValueCalculatorService) ServiceFactory.getService("NoCodeDefValueCalculatorService");
        List<String> terms = new ArrayList<>(filterRows.size());
        // The form id is first mapped to its real bill entity number, since getFilters looks up
        // fields on that entity; rows it cannot use are skipped.
        for (QFilter filter : calculator.getFilters(filterRows, NcEntityTypeUtil.getRealBillEntityNumber(formId))) {
            terms.add(RestFilterParser.format(filter));
        }
        // An empty or fully skipped row list gives an empty string.
        return String.join(" AND ", terms);
    }
}
