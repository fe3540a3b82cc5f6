package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiUnSubmitParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

/**
 * Takes back the submission of the records the filter or ids select, with one result item per record.
 */
public interface UnSubmitRestApiService extends BaseFilterRestApiService<RestApiUnSubmitParam, RestBaseFilterResult> {
}
