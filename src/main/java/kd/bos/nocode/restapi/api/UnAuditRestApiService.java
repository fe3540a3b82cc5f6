package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiUnAuditParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

/**
 * Takes back the audit of the records the filter or ids select, with one result item per record.
 */
public interface UnAuditRestApiService extends BaseFilterRestApiService<RestApiUnAuditParam, RestBaseFilterResult> {
}
