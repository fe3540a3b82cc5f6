package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiAuditParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

/**
 * Audits the records the filter or ids select, with one result item per record.
 */
public interface AuditRestApiService extends BaseFilterRestApiService<RestApiAuditParam, RestBaseFilterResult> {
}
