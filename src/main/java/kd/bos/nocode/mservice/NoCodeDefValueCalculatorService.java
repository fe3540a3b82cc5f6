package kd.bos.nocode.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.orm.query.QFilter;

/**
 * 规则条件与取值计算服务：把规则 JSON 中的过滤条件转成公式或 QFilter，按查询表单设置取出记录的字段值。
 * <p>
 * A filter info is {"fieldName": key, "compareType": code, "value": [values]}; a value is a literal
 * or {"fieldValue": literal or "${model.key}"}, given as a list or its JSON text.
 */
public interface NoCodeDefValueCalculatorService {

    /**
     * The filter infos as one formula over the fields of formId, joined with "and"; blank when
     * none applies.
     */
    String getFilterInfo(List<Map<String, Object>> filterInfos, String formId);

    /**
     * Runs a query-form setting, {"valueType": 2, "value": {"formId", "filterInfos", "sortInfos",
     * "result": [{"sourceField", "targetField"}]}}: the values of the first record found, by target
     * field ("currentRecord" gives the record; a record is given by its id); null when none is found.
     */
    Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource source, IDataModel model);

    /**
     * Replaces each "${model.key}" value of the filter infos by the model's value of that field.
     */
    void parseExpression(List<Map<String, Object>> filterInfos, IDataModel model);

    /**
     * The filter infos as filters on the fields of formId.
     */
    QFilter[] getFilters(List<Map<String, Object>> filterInfos, String formId);
}
