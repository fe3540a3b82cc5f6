package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiSubmitParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

/**
 * Submits the records the filter or ids select, with one result item per record.
 */
public interface SubmitRestApiService extends BaseFilterRestApiService<RestApiSubmitParam, RestBaseFilterResult> {
}
