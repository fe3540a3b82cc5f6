package kd.bos.nocode.restapi;

import java.util.Map;

/**
 * The REST API's queries as plain calls for the host: a form's records, its list configuration,
 * filter items, the svg line icons and a record's entry rows. Each answers {"data": result}.
 */
public interface RestApiWrap {

    Map<String, Object> query(String formId, Map<String, Object> param);

    Map<String, Object> listConfig(String formId, Map<String, Object> param);

    Map<String, Object> getFilterItemLook(String formId, Map<String, Object> param);

    Map<String, Object> getHeadFieldFilterItem(String formId, Map<String, Object> param);

    /**
     * The only call without a form id or parameters.
     */
    Map<String, Object> getSvgLine();

    /**
     * The only call with parameters but no form id.
     */
    Map<String, Object> getEntryData(Map<String, Object> param);
}
